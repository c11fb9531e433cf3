/*
 * Shows the locally stored pending invites in a dropdown dialog placed near a screen point and
 * lets the user accept, answer maybe or refuse each one. onResume positions the window from the
 * TOP, RIGHT and WIDTH arguments, loads the invites and calls refreshList. refreshList binds an
 * adapter and subscribes the three handler fields to its streams. Each handler goes through
 * respondToInvite, which sends the answer with this dialog as the SyncCallback and drops the
 * invite locally at once. onProgress checks the reply through the activity, then updates the
 * invite count and rebuilds the list. onError sets hasError, which onTaskStart resets, and
 * onProgress passes it to loginUser.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.PendingInviteDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.PendingInvite;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.PendingInviteAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.List;

public class PendingInvitesDialog extends PriorityDialogFragment implements SyncCallback
{
    /**
     * Taken in onCreate from App's current activity and cast to CdaBaseActivity; it drives the
     * loading dialog, orientation locking and reply handling.
     */
    private CdaBaseActivity activity;
    private static PendingInvitesDialog instance;
    private View rootView;

    /**
     * Pixel offsets from the arguments: top and right place the window, and width sets where the
     * arrow sits.
     */
    private int top = 0;
    private int right = 0;
    private int width = 0;
    private boolean hasError = false;

    private List<PendingInvite> invites;
    private RecyclerView invitesList;
    private View emptyView;

    /**
     * The handlers are stored as fields so that each refreshList subscribes the same consumers to
     * the newly built adapter.
     */
    private io.reactivex.rxjava3.functions.Consumer<PendingInvite> acceptAction = this::acceptInvite;
    private io.reactivex.rxjava3.functions.Consumer<PendingInvite> maybeAction = this::maybeInvite;
    private io.reactivex.rxjava3.functions.Consumer<PendingInvite> refuseAction = this::refuseInvite;

    /**
     * The invite leaves the in-memory list before the server replies; the list on screen changes
     * only when onProgress calls refreshList. The database deletion runs on a separate thread.
     */
    private void respondToInvite(PendingInvite invite, String type)
    {
        activity.showLoadingDialog(getString(R.string.message_info_loading));
        RequestManager.getInstance().respondToInvite(this, invite.inviteId, invite.inviteType, type);

        invites.remove(invite);
        new Thread(() -> PendingInviteDataSource.deletePendingInvite(invite.inviteId)).start();
    }

    private void acceptInvite(PendingInvite invite) throws Throwable
    {
        this.respondToInvite(invite, "ACCEPT");
    }

    private void maybeInvite(PendingInvite invite) throws Throwable
    {
        this.respondToInvite(invite, "MAYBE");
    }

    private void refuseInvite(PendingInvite invite) throws Throwable
    {
        this.respondToInvite(invite, "REFUSE");
    }

    private void refreshList()
    {
        // A null or empty list shows emptyView in place of the RecyclerView.
        if(invites != null && invites.size() > 0)
        {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            invitesList.setLayoutManager(layoutManager);
            invitesList.setHasFixedSize(true);
            // Builds a new adapter on the current list on every refresh, so invites removed by
            // respondToInvite no longer appear.
            PendingInviteAdapter adapter = new PendingInviteAdapter(getActivity(), invites);
            invitesList.setAdapter(adapter);

            adapter.acceptedInvites().subscribe(acceptAction);
            adapter.maybeInvites().subscribe(maybeAction);
            adapter.refusedInvites().subscribe(refuseAction);
            invitesList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            invitesList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    public static PendingInvitesDialog newInstance(int top, int right, int width)
    {
        instance = new PendingInvitesDialog();

        Bundle args = new Bundle();
        args.putInt("TOP", top);
        args.putInt("RIGHT", right);
        args.putInt("WIDTH", width);
        instance.setArguments(args);

        // Positions are read back in onCreate with 0 as the default.
        return instance;    }

    @Override
    public void showDialog(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }

    @Override
    public void onTaskStart()
    {
        // Clears any error left from an earlier request so it does not affect the new reply.
        activity.updateOrientation();
        hasError = false;
    }

    @Override
    public void onProgress(String data, String command)
    {
        Log.d("CDALOG", command + " response:" + data);
        activity.createDismissLoadingTask();
        // When loginUser rejects the reply, the error is handled and orientation is unlocked
        // before returning, just as on the normal path.
        if(!activity.loginUser(data, command, hasError))
        {
            activity.handleErrorResponse(data);
            activity.unlockOrientation();

            return;
        }

        switch (command)
        {
            case "AcceptInvite":
            case "MaybeInvite":
            case "RefuseInvite":
                ((MainActivity)App.getInstance().getCurrentActivity()).scheduleInviteCountUpdate();
                refreshList();
                break;
            default:
                Log.e("CDALOG", "Command not recognized: " + command);
                break;
        }
        activity.unlockOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Applies the slide-down dialog style.
        setStyle(PriorityDialogFragment.STYLE_NORMAL, R.style.DialogSlideDown);
        activity = (CdaBaseActivity) App.getInstance().getCurrentActivity();
        Bundle args = this.getArguments();
        if(args != null)
        {
            top = args.getInt("TOP", 0);
            right = args.getInt("RIGHT", 0);
            width = args.getInt("WIDTH", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_pending_invites, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the arrow and the layout's own shape show through.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((RelativeLayout) rootView.findViewById(R.id.rlTitlePendingInvite)).setBackgroundColor(ThemeStorage.getPrimaryColor());
        invitesList = (RecyclerView) rootView.findViewById(R.id.rvPendingInvite);
        emptyView = rootView.findViewById(R.id.tvNoPendingInvite);

        return rootView;
    }

    @Override
    public void onError(Exception e)
    {
        hasError = true;
        Log.d("CDALOG", String.valueOf(e.getMessage()));
    }

    @Override
    public void onFinish()
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        final View arrowUp = rootView.findViewById(R.id.pendingInviteDialogArrowUp);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // With TOP and END gravity, y is measured down from the top and x in from the right edge.
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = top;
        params.x = right;

        if(arrowUp != null)
        {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();
            // Place the arrow at half the given width, shifted by spacing_4
            int rightMargin = (width / 2) - ((int)getResources().getDimension(R.dimen.spacing_4));

            marginParams.setMargins(0, 0, rightMargin, 0);
            ViewUtils.setDrawableTint(arrowUp.getBackground(), ThemeStorage.getAccentColor());
            arrowUp.requestLayout();
        }

        getDialog().getWindow().setAttributes(params);

        // Reloads the invites from the local store on every resume, replacing the in-memory list.
        invites = PendingInviteDataSource.getAllPendingInvites();
        refreshList();
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        showDefault(instance, manager, tag);
    }
}
