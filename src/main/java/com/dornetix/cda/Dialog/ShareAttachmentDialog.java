/*
 * Lets the user choose attachments of the current meeting and send them together through the
 * system share sheet. loadAttachmentsTask lists the draft report, the final report, the general
 * attachments and each meeting point's attachments, filtered by the search text, and the adapter's
 * checked and unchecked streams keep selectedAttachments in step. Sharing is a chain:
 * shareNextTask finds the next selected attachment that is missing or outdated locally and
 * requests it. onProgress("GetAttachmentByATID") hands the response through responseJson to
 * storeAttachmentTask, whose StoreTask reports back as "StoreAttachment", and that either
 * continues the chain or builds the send intent. pendingIndex is the cursor shared by these steps,
 * and the screen orientation stays locked from onTaskStart until the chain ends.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.AttachmentShareAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareAttachmentDialog extends PriorityDialogFragment implements SyncCallback, View.OnClickListener {
    /**
     * A single lazily created object shared by every getInstance caller.
     */
    private static ShareAttachmentDialog instance = null;
    private App app;
    private SyncCallback callback;
    private SearchView searchView;
    private LinearLayout contentLayout;
    private TextView noContentView;
    private TextView shareButton;
    private RecyclerView recyclerView;
    private AttachmentShareAdapter adapter;
    private List<Attachment> allAttachments;
    private List<Attachment> selectedAttachments;
    /**
     * Bound to the main looper; used to post dismissals and failed-store progress back to the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private View.OnClickListener selectionClickListener;
    /**
     * Trimmed search text; a blank value disables filtering, and matching is a case-sensitive
     * String.contains on the attachment name.
     */
    private String searchQuery;
    /**
     * Carries one fetch response from onProgress to the storeAttachmentTask thread.
     */
    private String responseJson;
    private TextView selectedCountView;
    /**
     * Position in selectedAttachments of the next attachment to check; reset only when the list is
     * reloaded.
     */
    private int pendingIndex;

    private Runnable loadAttachmentsTask = new Runnable() {
        @Override
        public void run() {
            // Resetting here makes a share after any reload start again at the first selected
            // attachment.
            pendingIndex = 0;
            allAttachments = new ArrayList<>();
            Meeting currentMeeting = app.state.currentMeeting;
            // A report is listed only when it carries a non-empty atid and passes the search
            // filter.
            if ((currentMeeting.draftReport != null)
                    && (currentMeeting.draftReport.atid != null)
                    && (!currentMeeting.draftReport.atid.isEmpty())
                    && (StringUtils.isBlank(searchQuery) || currentMeeting.draftReport.name.contains(searchQuery))
            ) {
                allAttachments.add(currentMeeting.draftReport);
            }
            if ((currentMeeting.finalReport != null)
                    && (currentMeeting.finalReport.atid != null)
                    && (!currentMeeting.finalReport.atid.isEmpty())
                    && (StringUtils.isBlank(searchQuery) || currentMeeting.finalReport.name.contains(searchQuery))
            ) {
                allAttachments.add(currentMeeting.finalReport);
            }
            List<Attachment> attachments = AttachmentDataSource.getMeetingGeneralAttachment(currentMeeting.mid);
            for (Attachment attachment : attachments) {
                if (StringUtils.isBlank(searchQuery) || attachment.name.contains(searchQuery)) {
                    allAttachments.add(attachment);
                }
            }
            if (currentMeeting.meetingPoints != null) {
                for (MeetingPoint meetingPoint : currentMeeting.meetingPoints) {
                    attachments = AttachmentDataSource.getMeetingPointAllAttachment(meetingPoint.mpid);
                    for (Attachment attachment : attachments) {
                        if (StringUtils.isBlank(searchQuery) || attachment.name.contains(searchQuery)) {
                            allAttachments.add(attachment);
                        }
                    }
                }
            }
            // The lists are built on whatever thread called run(), which is the UI thread in this
            // class; the view update is still routed through runOnUiThread.
            getActivity().runOnUiThread(() -> updateAdapter());
        }

        private void updateAdapter() {
            if (allAttachments.size() > 0) {
                // A new adapter on every reload, given the current selection list, so checked rows
                // and the list they change stay linked.
                adapter = new AttachmentShareAdapter(getActivity(), allAttachments, selectedAttachments, searchQuery);
                recyclerView.setAdapter(adapter);
                adapter.getCheckedAttachments().subscribe(onItemSelected);
                adapter.getUncheckedAttachments().subscribe(onItemDeselected);

                noContentView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(selectionClickListener);
            } else {
                noContentView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                shareButton.setOnClickListener(null);
            }
            updateSelectedCount();
        }
    };

    private Runnable shareNextTask = new Runnable() {
        @Override
        public void run() {
            // The last selected attachment is used only when the loop body never runs.
            Attachment currentAttachment = selectedAttachments.get(selectedAttachments.size() - 1);
            for (int i = pendingIndex; i < selectedAttachments.size(); i++) {
                currentAttachment = selectedAttachments.get(pendingIndex);
                // A copy that was never downloaded, or was downloaded before its last
                // modification, must be fetched; a missing modifiedDate counts as up to date.
                // Example: selection [A fresh, B never downloaded] with pendingIndex 0: A is
                // skipped (index 1), B is requested, and index becomes 2, so the next
                // StoreAttachment finds 2 ≥ 2 and finishes.
                if (currentAttachment.localDownloadDate == null) {
                    break;
                } else {
                    if (currentAttachment.modifiedDate != null && currentAttachment.localDownloadDate.before(currentAttachment.modifiedDate)) {
                        break;
                    }
                    pendingIndex++;
                }
            }
            // This dialog is the callback, so the response comes back through onProgress.
            RequestManager.getInstance().getAttachmentByAtidDefault(callback, currentAttachment.atid);
            pendingIndex++;
        }
    };

    /**
     * Runs on its own thread. Expects the response shape DATA.Attachment. A response without it
     * carries the run on as a finished store does. OutOfMemoryError is an Error, not an
     * Exception, so it needs its own catch.
     */
    private Runnable storeAttachmentTask = new Runnable() {
        @Override
        public void run() {
            try {
                StoreTask storeTask = new StoreTask(callback);
                // The object under DATA.Attachment is what StoreTask persists.
                JSONObject jsonObject = new JSONObject(responseJson).getJSONObject("DATA").getJSONObject("Attachment");
                storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jsonObject);
            } catch (Exception ex) {
                Log.d("CDALOG", "ERROR:" + ex.getMessage());
                handler.post(() -> callback.onProgress(null, "StoreAttachment"));
            } catch (OutOfMemoryError ex) {
                Log.d("CDALOG", "ERROR OOM:" + ex.getMessage());
            }
            // Cleared after each hand-off, whether parsing worked or not.
            responseJson = null;
        }
    };

    /**
     * RxJava consumers wired to the adapter streams in updateAdapter.
     */
    private io.reactivex.rxjava3.functions.Consumer<Attachment> onItemSelected = this::selectAttachment;

    private io.reactivex.rxjava3.functions.Consumer<Attachment> onItemDeselected = this::deselectAttachment;

    private void selectAttachment(Attachment attachment) throws Throwable {
        // contains uses Attachment.equals, so an attachment already present is not added twice.
        if (!selectedAttachments.contains(attachment)) {
            selectedAttachments.add(attachment);
        }
        updateSelectedCount();
    }

    private void deselectAttachment(Attachment attachment) throws Throwable {
        // List.remove(Object) drops the first equal entry and does nothing when none is present.
        selectedAttachments.remove(attachment);
        updateSelectedCount();
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        // Reloading only when focus leaves means typing alone does not filter; submitting clears
        // focus and so triggers this reload.
        if (!hasFocus) {
            searchQuery = searchView.getQuery().toString().trim();
            loadAttachmentsTask.run();
        }
    }

    /**
     * Like the two helpers below, it refreshes the host's options menu, then dismisses allowing
     * state loss, since it runs from a posted callback that may come after the state was saved.
     */
    private void dismissAfterFetchError() {
        notifyHostClosing();
        dismissAllowingStateLoss();
    }

    private void dismissAfterStore() {
        notifyHostClosing();
        dismissAllowingStateLoss();
    }

    private void dismissAfterStoreError() {
        notifyHostClosing();
        dismissAllowingStateLoss();
    }

    public static ShareAttachmentDialog getInstance() {
        // Created once; every later call returns the same object.
        if (instance == null) {
            instance = new ShareAttachmentDialog();
        }

        return instance;
    }

    private void sendAttachments() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type because the selected files can be of mixed kinds.
        shareIntent.setType("*/*");
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (Attachment attachment : selectedAttachments) {
            // Each attachment is copied to a temp file named name.extension; a null result leaves
            // that attachment out, and the intent is sent even when no file remains.
            File file = LocalFileManager.cacheToTemp(String.format("%s.%s", attachment.name, attachment.extension), attachment.atid, attachment.extension);
            if (file != null) {
                // The authority, package name plus ".provider", must match the FileProvider
                // declared for the app, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                fileUris.add(uri);
            }
        }
        // Without this grant the receiving app cannot open the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        startActivity(shareIntent);
    }

    private void notifyHostClosing() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CdaBaseActivity) {
            ((CdaBaseActivity)activity).invalidateMenu();
        }
    }

    private void updateSelectedCount() {
        if (selectedAttachments != null && selectedAttachments.size() > 0) {
            selectedCountView.setVisibility(View.VISIBLE);
            // Shows the label followed by the count, for example "label (3)".
            selectedCountView.setText(String.format("%s (%s)", getString(R.string.label_elementi_selezionati), String.valueOf(selectedAttachments.size())));
        } else {
            selectedCountView.setVisibility(View.GONE);
        }
    }

    /** Locks the activity to the orientation it is currently displayed in. */
    protected void lockToDisplayRotation() {
        int display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;
        // This default remains for a natural-portrait device at ROTATION_270 and a
        // natural-landscape device at ROTATION_180.
        int requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // true when the device's natural orientation is portrait
        boolean naturalPortrait = ((display == Surface.ROTATION_0 || display == Surface.ROTATION_180) && orientation == Configuration.ORIENTATION_PORTRAIT)
                || ((display == Surface.ROTATION_90 || display == Surface.ROTATION_270) && orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Example: a phone turned to ROTATION_90 reports landscape, so naturalPortrait is true and
        // SCREEN_ORIENTATION_LANDSCAPE is requested.
        if (naturalPortrait) {
            if (display == Surface.ROTATION_0)
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if (display == Surface.ROTATION_90)
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if (display == Surface.ROTATION_180)
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            if (display == Surface.ROTATION_0)
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if (display == Surface.ROTATION_90)
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else if (display != Surface.ROTATION_180)
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        getActivity().setRequestedOrientation(requested);
    }

    /** Allow the activity to rotate freely. */
    protected void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        // Calls super.show directly and so bypasses the show override below.
        super.show(fragmentManager, tag);
    }

    @Override
    public void onTaskStart() {
        // Holds the current orientation while the fetch-and-store chain runs; every end of the
        // chain calls unlockOrientation.
        lockToDisplayRotation();
    }

    @Override
    public void onProgress(String data, String context) {
        // Any progress report closes the loading dialog opened for the request.
        RequestManager.getInstance().dismissLoadingDialog();
        switch (context) {
            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:" + data);
                try {
                    responseJson = data;
                    // The response is parsed and stored off the UI thread; storeAttachmentTask
                    // reads it from responseJson.
                    new Thread(storeAttachmentTask).start();
                } catch(Exception e) {
                    Log.e("CDALOG", "ERROR:" + e.getMessage());
                    if (pendingIndex >= selectedAttachments.size()) {
                        handler.postDelayed(() -> {
                            dismissAfterFetchError();
                        }, 10);
                        unlockOrientation();
                        sendAttachments();
                    } else {
                        new Thread(shareNextTask).start();
                    }
                }
                break;
            case "StoreAttachment":
                try {
                    // pendingIndex at or past the size means every selected attachment was
                    // handled. The dismissal is posted 10 ms later, so sendAttachments runs first
                    // while getActivity still returns the activity.
                    if (pendingIndex >= selectedAttachments.size()) {
                        handler.postDelayed(() -> {
                            dismissAfterStore();
                        }, 10);
                        unlockOrientation();
                        sendAttachments();
                    } else {
                        // More attachments remain, so the chain continues on a new thread.
                        new Thread(shareNextTask).start();
                    }
                } catch (Exception ex) {
                    Log.e("CDALOG", "ERROR:" + ex.getMessage());
                    handler.postDelayed(() -> {
                        dismissAfterStoreError();
                    }, 10);
                    unlockOrientation();
                    sendAttachments();
                }
                break;
        }
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag){
        // Passes the static instance, not necessarily this object, to showDefault.
        showDefault(instance, fragmentManager, tag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAttachmentShare:
                if (selectedAttachments.size() > 0) {
                    // Sharing starts from the current pendingIndex.
                    new Thread(shareNextTask).start();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_attachemnt_to_share), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tvAttachmentShareSelectAll:
                if (adapter != null) {
                    // Rebuilt from allAttachments, which is the filtered list, keeping only
                    // attachments the user may save locally; earlier picks hidden by the filter
                    // are dropped. The list object is replaced, so the adapter is given the new
                    // one.
                    selectedAttachments = new ArrayList<>();
                    for (Attachment attachment : allAttachments) {
                        if (CapabilityDataSource.canUserPerformActionOnAttachment(attachment.atid, "CanSaveOnLocal")) {
                            selectedAttachments.add(attachment);
                        }
                    }
                    adapter.setSelectedAttachments(selectedAttachments);
                    updateSelectedCount();
                }
                break;
            case R.id.tvAttachmentShareDeselectAll:
                if (adapter != null) {
                    // A new list replaces the old one, and the adapter clears its own checked
                    // state to match.
                    selectedAttachments = new ArrayList<>();
                    adapter.clearSelection();
                    updateSelectedCount();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.dialog_share_meeting, container, false);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectionClickListener = this;
        // The selection starts empty each time the view is created; the adapter built later in
        // loadAttachmentsTask shares this list.
        selectedAttachments = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView = rootView.findViewById(R.id.rvAttachmentShare);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        contentLayout = rootView.findViewById(R.id.llAttachmentShareContent);
        noContentView = rootView.findViewById(R.id.tvAttachmentShareNoContent);
        shareButton = rootView.findViewById(R.id.tvAttachmentShare);
        selectedCountView = rootView.findViewById(R.id.tvAttachmentShareSelectedItem);
        rootView.findViewById(R.id.tvAttachmentShareSelectAll)
                .setOnClickListener(this);
        rootView.findViewById(R.id.tvAttachmentShareDeselectAll)
                .setOnClickListener(this);
        View shareTitle = rootView.findViewById(R.id.tvAttachmentShareTitle);
        shareTitle.setBackgroundColor(ThemeStorage.getPrimaryColor());
        searchView = rootView.findViewById(R.id.svAttachmentShare);
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is stored on every keystroke, but the list reloads here only when the
                // text becomes empty, which restores the unfiltered list.
                searchQuery = searchView.getQuery().toString().trim();
                if (searchView.getQuery().toString().isEmpty()) {
                    loadAttachmentsTask.run();
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // app and callback are assigned before loadAttachmentsTask, which reads app.state, and
        // before any share, which passes callback to the requests.
        app = (App)getActivity().getApplication();
        callback = this;
        searchQuery = searchView.getQuery().toString().trim();
        loadAttachmentsTask.run();
    }
}
