/*
 * Shows an anchored drop-down dialog that holds either the news list or the list of documents
 * awaiting signature, depending on the NewsDialogType given to newInstance. newInstance packs the
 * position, target code, unread flag and type into the arguments, and onCreate reads them back.
 * onCreateView themes the header and the show-all button, and onResume positions the window and
 * swaps in the content fragment. Results go to the current CdaBaseActivity through onStatus: a
 * show-all tap sends a command to the target code, and dismissal marks modal news read and pushes
 * a new badge count under code 1.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.Fragment.EmptyStateFragment;
import com.dornetix.cda.Fragment.FileListFragment;
import com.dornetix.cda.Fragment.NewsFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

public class NewsDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * NEWS selects the news list; SIGNTURE selects the unsigned-attachment list or an empty state,
     * as chosen in createContentFragment.
     */
    public enum NewsDialogType {NEWS, SIGNTURE};

    /**
     * Every newInstance call overwrites this, so getInstance and show refer to the most recently
     * built dialog, which need not be the object a method runs on.
     */
    private static NewsDialog instance;

    /**
     * Window offsets copied into params.x and params.y in onResume, used only when unread is
     * false; with END gravity params.x counts in from the right edge.
     */
    private int rightMargin;
    private int topMargin;
    /**
     * Width of the view the dialog hangs under; half of it sets how far the arrow sits from the
     * right.
     */
    private int callerWidth;
    /**
     * Taken from App's current activity in onCreate rather than from getActivity(), and every
     * onStatus message from this dialog goes to it.
     */
    private CdaBaseActivity controller;
    private boolean unread;
    /**
     * Status code that the show-all command is reported under.
     */
    private int target;
    private NewsDialogType type;
    public View rootView;

    /**
     * Called from onDismiss, so closing the dialog by any path clears the modal unread state; the
     * badge is then recounted from the data source instead of being set to zero.
     */
    private void markAllAsReadAndRefresh() {
        NewsDataSource.markAllModalNewsAsRead();
        updateNewsBadge();
    }


    /**
     * Builds a new child fragment on each call; only the two enum values are handled, so any other
     * type leaves it null and onResume then skips the transaction.
     */
    private Fragment createContentFragment() {
        Fragment fragment = null;
        switch (type) {
            case NEWS:
                fragment= NewsFragment.newInstance(true, unread);
                break;
            case SIGNTURE:
                // With zero unsigned attachments the empty-state fragment is shown instead of an
                // empty list.
                if (AttachmentDataSource.countUnsignedAttachments() > 0) {
                    fragment = FileListFragment.newSignatureInstance(false);
                } else {
                    fragment = EmptyStateFragment.newInstance(getString(R.string.label_empty_attachments), R.mipmap.ic_empty_doc);
                }
                break;
        }
        return  fragment;
    }

    public static NewsDialog getInstance() {
        return instance;
    }

    /**
     * Stores the constructor data in arguments so that it survives fragment recreation, and
     * records the new object in the static instance.
     */
    public static NewsDialog newInstance(int topMargin, int rightMargin, int callerWidth,int target, boolean isUnread, NewsDialogType type) {
        instance = new NewsDialog();
        Bundle args = new Bundle();
        args.putInt("TOPMARGIN",topMargin);
        args.putInt("RIGHTMARGIN",rightMargin);
        args.putInt("CALLERWIDTH",callerWidth);
        args.putInt("TARGET",target);
        args.putBoolean("UNREAD",isUnread);
        args.putSerializable("TYPE",type);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Sends the unread count to the controller as a "SETNEWSNUMBER:" command with status code 1,
     * capped for display.
     */
    private void updateNewsBadge() {
        int unreadCount = NewsDataSource.countUnreadNews();
        // For example, 150 unread gives "SETNEWSNUMBER:99+", and 7 gives "SETNEWSNUMBER:7"
        // formatted with the app's locale.
        if (unreadCount > 99) {
            controller.onStatus(1, "SETNEWSNUMBER:99+");
        } else {
            controller.onStatus(1, String.format(LocaleManager.locale, "SETNEWSNUMBER:%d", unreadCount));
        }
    }

    @Override
    public void showDialog(FragmentManager fm, String tag) {
        // commitAllowingStateLoss lets the add go through even after the host has saved its state;
        // an IllegalStateException from the transaction is only logged, and the dialog is then not
        // shown.
        try {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(this,tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("GenericDialog", "Exception" + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        try {
            // Tags are expected as "COMMAND:VALUE"; a tag without a colon makes split[1] throw,
            // and the catch below only logs it.
            String[] split = view.getTag().toString().split(":");
            String command = split[0];
            String value = split[1];
            if (command==null || value ==null) return;
            switch (command) {
                case "SHOWALL" :
                    // For a NEWS dialog the controller receives "SHOWALLNEWS:SHOWALLNEWS" under
                    // the target code; for any other type it receives
                    // "SHOWALLSIGNDOCS:SHOWALLSIGNDOCS". The dialog then closes, which also marks
                    // news read.
                    String returnValue = type.equals(NewsDialogType.NEWS) ? "SHOWALLNEWS" : "SHOWALLSIGNDOCS";
                    String returnCommand = returnValue+":"+returnValue;
                    controller.onStatus(target,returnCommand);
                    dismiss();
                    break;
            }
        } catch (Exception ex) {
            Log.d("CDALOG","ERROR: "+ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          controller = (CdaBaseActivity) App.getInstance().getCurrentActivity();
          setStyle(0,R.style.DialogSlideDown);
          // onSaveInstanceState always sets RESTORED, so a dialog rebuilt from saved state closes
          // itself instead of reappearing.
          if (savedInstanceState != null && savedInstanceState.getBoolean("RESTORED", false)) {
             this.dismiss();
          }
          // The arguments are still read after a restore-time dismiss, so the fields are set
          // before any later callback.
          Bundle args = getArguments();
          if (args != null) {
              topMargin = args.getInt("TOPMARGIN",0);
              rightMargin = args.getInt("RIGHTMARGIN",0);
              callerWidth = args.getInt("CALLERWIDTH",0);
              target = args.getInt("TARGET",0);
              unread = args.getBoolean("UNREAD",false);
              type = (NewsDialogType) args.getSerializable("TYPE");
          }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_news_dialog, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView.findViewById(R.id.dialogNewsHeadeContainer).setBackgroundColor(ThemeStorage.getPrimaryColor());
        TextView title = rootView.findViewById(R.id.tvTitleDialogNews);
        if (title!=null) {
            // The title text follows the dialog type: the news label for NEWS, otherwise the
            // signature label.
            title.setText(getString((type.equals(NewsDialogType.NEWS))?R.string.label_NEWS:R.string.label_SIGNATURE));
        }
        TextView tvNewsShowAll = rootView.findViewById(R.id.tvNewsShowAll);
        tvNewsShowAll.setOnClickListener(this);
        tvNewsShowAll.setTextColor(ThemeStorage.getPrimaryColor());
        // News show all button tint background drawable
        Drawable background = tvNewsShowAll.getBackground();
        ViewUtils.setDrawableTint(background, ThemeStorage.getPrimaryColor());

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        markAllAsReadAndRefresh();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        View arrowUp = rootView.findViewById(R.id.newsDialogArrowUp);

        // With unread set, the dialog is centred vertically on the right and the arrow is hidden;
        // otherwise it is pinned top-right at the stored offsets.
        params.gravity= (unread) ? Gravity.END : Gravity.END | Gravity.TOP;
        if (unread) {
            arrowUp.setVisibility(View.GONE);
        } else {
            params.y = topMargin;
            params.x = rightMargin;
            if (arrowUp != null) {
                ViewGroup.MarginLayoutParams marginLayoutparams = (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();
                // Sets the arrow's right margin to half the caller width minus the spacing_4
                // dimension; for example, a width of 120 and a dimension of 16px gives 44px.
                marginLayoutparams.setMargins(0, 0, (callerWidth / 2) - ((int) getResources().getDimension(R.dimen.spacing_4)), 0);
                // get arrow drawable and put an accent color Tint for it
                ViewUtils.setDrawableTint(arrowUp.getBackground(), ThemeStorage.getAccentColor());
                arrowUp.requestLayout();
            }
        }
        getDialog().getWindow().setAttributes(params);
        FragmentManager fragmentManager = getChildFragmentManager();
        // A fresh content fragment replaces the previous one on each resume, so the list reloads
        // whenever the dialog comes back to the front.
        Fragment fragment = createContentFragment();
        if ((fragment!=null) && (fragmentManager !=null )) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(com.pspdfkit.R.id.container, fragment, "NEWS");
                transaction.addToBackStack(null);
                transaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       // Marks the bundle so that onCreate can recognise a recreated dialog and dismiss it.
       outState.putBoolean("RESTORED",true);
    }

    /**
     * Returns null lookups only after onCreateView has set rootView; called earlier, rootView is
     * null and this throws.
     */
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Hands showDefault the static instance, not this object.
        showDefault(instance,manager,tag);
    }
}
