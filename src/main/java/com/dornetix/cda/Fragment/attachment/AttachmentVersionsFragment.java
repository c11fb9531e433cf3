/*
 * Shows the versions of an attachment and turns user actions into string commands for the hosting
 * activity. onCreate takes the App singleton; onCreateView finds the views, colors the title bar
 * and back button with the theme accent, then calls setupViews, which sets the version label,
 * binds a DocumentVersionAdapter and subscribes two consumers to its click streams. Those
 * consumers, and onClick for the back button, all end in StatusListener.onStatus on the activity.
 * The activity must implement StatusListener and the parent fragment View.OnClickListener, or the
 * casts throw ClassCastException.
 */
package com.dornetix.cda.Fragment.attachment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.adapters.DocumentVersionAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class AttachmentVersionsFragment extends BaseFragment implements View.OnClickListener {
    private View containerView;
    private FloatingActionButton showVersionsFab;
    private TextView watchingText;
    private RecyclerView documentItemsList;

    private App app8;

    @Override
    public void onStatus(int source, String status) {

    }

    /**
     * Receives a version GUID from the adapter's attachment-click stream and asks the activity to
     * load that version.
     */
    io.reactivex.rxjava3.functions.Consumer<String> loadListener = versionGuid -> {
            sendLoadCommand(versionGuid);
    };

    /**
     * Receives a version GUID from the adapter's version-click stream and asks the activity to
     * delete that revision.
     */
    io.reactivex.rxjava3.functions.Consumer<String> deleteListener = versionGuid -> {
        sendDeleteCommand(versionGuid);
    };

    /**
     * The command is the prefix plus the GUID, sent with source 1; GUID "v1" gives "LOAD:v1".
     */
    private void sendLoadCommand(String versionGuid) throws Throwable {
        ((StatusListener) getActivity()).onStatus(1, "LOAD:" + versionGuid);
    }

    private void sendDeleteCommand(String versionGuid) throws Throwable {
        ((StatusListener) getActivity()).onStatus(1, "deleteRevision:" + versionGuid);
    }

    public void setupViews(){
        // A null currentVersion means the published version is shown (green label). Any
        // other value means a local version (red label).
        if(app8.state.currentVersion == null) {
            watchingText.setText(getString(R.string.label_published_version));
            watchingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.CDATextGreen));
        }else{
            watchingText.setText(getString(R.string.label_local_version));
            watchingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.CDATextRed));
        }
        // A new adapter is built on every call, reading version data through app8, which onCreate
        // must already have set.
        final DocumentVersionAdapter mAdapter = new DocumentVersionAdapter(getActivity(),app8);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        documentItemsList.setLayoutManager(mLayoutManager);
        documentItemsList.setAdapter(mAdapter);

        // Subscriptions are made per adapter, so calling setupViews again adds fresh subscriptions
        // on the new adapter's streams.
        mAdapter.getAttachmentClicks().subscribe(loadListener);
        mAdapter.getVersionClicks().subscribe(deleteListener);

        // The container starts hidden.
        containerView.setVisibility(View.GONE);

        // FAB clicks go to the parent fragment, not to this fragment's onClick.
        showVersionsFab.setOnClickListener((View.OnClickListener)getParentFragment());
        showVersionsFab.setBackgroundTintList(ColorStateList.valueOf(ThemeStorage.getPrimaryColor()));
        // SRC_ATOP paints the icon white over the primary-colored button background.
        showVersionsFab.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(),R.color.white), PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public void onClick(View v) {
        try {
            // A view with no tag makes toString throw; the outer catch logs it at debug level and
            // nothing is sent.
            String btName = v.getTag().toString();
            try{
                FragmentActivity activity = getActivity();
                // Tags containing "SHOW" go out with source 2, every other tag with source 1;
                // "SHOW_INFO" is sent as source 2.
                if(btName.contains("SHOW")) {
                    ((StatusListener) activity).onStatus(2, btName);
                }else {
                    ((StatusListener) activity).onStatus(1, btName);
                }

            }catch (Exception e) {
                Log.e("CDALOG","Error passing command from AttachmentNoteFragment" + e.getMessage());
            }
        }catch (Exception e){
            Log.d("CDALOG","ERROR:"+e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app8 = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_attachment_versions, container, false);
        watchingText = (TextView)v.findViewById(R.id.tvWatchingDAD);
        documentItemsList = (RecyclerView)v.findViewById(R.id.rvDocumentItemsDAD);
        containerView = v.findViewById(R.id.llContainerShowVersionAttachment);
        showVersionsFab = (FloatingActionButton)v.findViewById(R.id.fabShowVersionsAttachment);
        View bgDocVersionsTitleBar = v.findViewById(R.id.bgDocVersionsTitleBar);
        bgDocVersionsTitleBar.setBackgroundColor(ThemeStorage.getAccentColor());
        TextView btBack = (CDATextView)v.findViewById(R.id.tvBackToDocInfo);
        btBack.setBackgroundColor(ThemeStorage.getAccentColor());
        btBack.setOnClickListener(this);
        // Runs last because it uses watchingText, documentItemsList, containerView and
        // showVersionsFab, all found above.
        setupViews();
        return v;
    }
}
