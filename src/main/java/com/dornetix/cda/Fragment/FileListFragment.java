/*
 * Shows the folders and attachments of one source, or the attachments waiting for a signature, in
 * a RecyclerView, and handles taps on its items. Lists are loaded from local data sources on
 * background threads, then passed to the UI thread, where updateList builds a fresh adapter and
 * switches the empty state. Item taps carry "COMMAND:id" tags: delete actions open confirmation
 * dialogs whose answers come back through onStatus, while folder and attachment taps start
 * loaders. Server replies arrive in onProgress, keyed by service name; it refreshes the screen,
 * starts follow-up work such as storing a fetched attachment or sending the next revision, and
 * releases the rotation lock taken in onTaskStart.
 */
package com.dornetix.cda.Fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.CustomView.CDALoadingIndicatorView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.adapters.FileExplorerAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FileListFragment extends AttachmentBaseFragment implements SyncCallback, View.OnClickListener {
    /**
     * Callback given to RequestManager and StoreTask by the two background runnables; it is set
     * only in onResume, so it is null before the fragment first resumes.
     */
    public SyncCallback listener;
    /**
     * Raw GetAttachmentByATID reply that storeAttachmentTask parses; it is written and cleared
     * only while the runnable's monitor is held.
     */
    private String response;
    private FileExplorerAdapter adapter;
    private boolean signatureMode;
    private boolean largeMode;
    private View rootView;
    private RecyclerView recyclerView;
    private CDALoadingIndicatorView loadingIndicator;
    /**
     * Row view of the attachment tapped last; its status dot turns green once that attachment is
     * stored.
     */
    private View pendingView;
    /**
     * Position of the next version to send in the delete-local loop; it is reset to 0 on each
     * confirmation and advanced only after a send call returns.
     */
    int versionIndex = 0;
    /**
     * Versions loaded when "delete local" is tapped, kept until the confirmation dialog answers
     * and the whole revision loop ends.
     */
    private List<AttachmentVersion> versions;
    /**
     * Id kept from the delete confirmation so the DeleteAttachment reply knows which local records
     * to remove.
     */
    private String selectedAttachmentId;

    // Sends the revision of the current local version; on failure returns to the downloads folder
    private Runnable deleteVersionsTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Each run sends one version; the reply in onProgress starts the next run. With 3
                // versions the index goes 0→1, 1→2, 2→3, and the fourth reply sees 3 == size and
                // finishes.
                AttachmentVersion av = versions.get(versionIndex);
                av.status = 0;
                RequestManager.getInstance().insertAttachmentRevision(listener, av);
                versionIndex++;
            } catch (Exception e) {
                // The failure is recorded on the version at versionIndex, which was not advanced
                // because the send call did not return.
                versions.get(versionIndex).resolveErrorStatus();

                // rootView is set only by taps in this fragment, so navigation happens only for a
                // delete started here.
                if (rootView != null) {
                    handler.post(() -> {
                    FragmentManager supportFragmentManager= getActivity().getSupportFragmentManager();
                    FileExplorerFragment fileExplorerFragment = FileExplorerFragment.newInstance(cpId, "GOTO", getString(R.string.label_downloads), sourceId, sourceName, 3, largeMode);
                    // The flag 1 pops the "modifiedDocuments" entry and everything above it, so
                    // re-adding under the same name keeps a single such entry on the back stack.
                    supportFragmentManager.popBackStackImmediate("modifiedDocuments", 1);
                    FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                    fragmentTransaction.replace(com.pspdfkit.R.id.container, fileExplorerFragment);
                    fragmentTransaction.addToBackStack("modifiedDocuments");
                    fragmentTransaction.commit();
                    });
                }
            }
        }
    };



    private void refreshAttachments() {
        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
        startActivity(intent);
    }

    private void updateList(boolean signatureMode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        // A new adapter is built on every refresh; in large mode the size argument is 0, otherwise
        // it is the size_250 dimension in pixels.
        adapter = new FileExplorerAdapter(app, getActivity() == null ? app.getApplicationContext() : getActivity(),
                attachmentFolders, attachments, this, false, largeMode ? 0 : (int) getResources().getDimension(R.dimen.size_250), signatureMode, this);
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            // No folders and no attachments: hide the list and show the empty state instead of an
            // empty RecyclerView.
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
                if (attachmentView!= null) {
                    attachmentView.setEmptyState(true);
                }
            } else {
                if (attachmentView!= null) {
                    attachmentView.setEmptyState(false);
                }
                recyclerView.setVisibility(View.VISIBLE);
                // The layout manager and adapter are attached only when there are items to show.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setHasFixedSize(false);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void requestSignature() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SIGNED", true);
        // The SIGNED flag travels in the bundle; the reply is handled in the
        // GetAttachmentsSignature case of onProgress.
        RequestManager.getInstance().getAttachmentsSignature(this, bundle);
    }

    private Runnable storeAttachmentTask = new Runnable() {
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> storeTask = new StoreTask(listener);
                // Only the DATA.Attachment object is handed on; a reply without it throws a
                // JSONException and ends in the error branch below.
                JSONObject jObj = new JSONObject(response).getJSONObject("DATA").
                        getJSONObject("Attachment");
                // The "StoreAttachment" label matches the onProgress case that finishes the
                // download once storing is done.
                storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jObj);
            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handleErrorResponse(response);
                // The 10 ms delay lets the error handling run before the list refreshes.
                handler.postDelayed(getRefreshRunnable(), 10);
            } catch (OutOfMemoryError e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.postDelayed(getRefreshRunnable(), 10);
            }
            // The reply is cleared on both success and failure, so a later run never re-parses an
            // old reply.
            response = null;
        }
    };

    private void loadAttachmentContent() {
        // Runs on a worker thread started from onStatus, so file reading stays off the UI thread.
        app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        handler.postDelayed(getRefreshRunnable(), 100);
        // The 50 ms launch of PrepareDocumentActivity is queued before the 100 ms refresh, so the
        // new screen starts first.
        handler.postDelayed(() -> refreshAttachments(), 50);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Started on worker threads; both branches query local data and then switch to the UI
            // thread by themselves.
            if (!signatureMode) {
                showArchiveRoot();
            } else {
                loadAttachmentsToSign();
            }
        }
    };

    private void updateListIfAdded() {
        // The list is rebuilt only if the fragment is still attached, because the load ran on
        // another thread and updateList needs resources and the activity.
        if(isAdded()){
            updateList(false);
        }

    }

    private void updateSignatureList() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        // An empty signature list switches on the empty state and hides the recycler view.
        if (attachments.size() > 0) {
            if (attachmentView!= null) {
                attachmentView.setEmptyState(false);
            }
            // updateList(true) also rebuilds the adapter with signature mode turned on.
            updateList(true);
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (attachmentView!= null) {
                attachmentView.setEmptyState(true);
            }
        }
    }

    /* new instance */
    public static FileListFragment newInstance(String sourceId,String sourceName,int sourceType, boolean closeActivity, String cpId, String searchQuery, boolean large) {
        // onCreate here reads only "LARGE" and the signature flag; the other keys hold the source
        // and the search query for this listing.
        FileListFragment fragment = new FileListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sourceId", sourceId);
        bundle.putString("sourceName", sourceName);
        bundle.putInt("sourceType", sourceType);
        bundle.putBoolean("closeActivity", closeActivity);
        bundle.putString("CPID", cpId);
        bundle.putBoolean("LARGE", large);
        bundle.putString("SEARCHQUERY", searchQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static FileListFragment newSignatureInstance(boolean largeMode) {
        // No source keys are set, so signature mode comes only from "SIGNATURETYPE".
        FileListFragment fragment = new FileListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("SIGNATURETYPE", true);
        bundle.putBoolean("LARGE", largeMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadAttachmentsToSign() {
        // The argument depends on large mode: null in large mode, 1 otherwise; the result replaces
        // the shared attachments list before the UI update.
        attachments = AttachmentDataSource.getAttachmentToSign(largeMode ? null : 1);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateSignatureList());
        }
    }

    @Override
    public void showArchiveRoot() {
        // Folders and attachments are both reloaded from local data for the current source, CPID
        // and search query before the UI update is posted.
        attachmentFolders = FileUtils.getFolders(this.sourceType, this.sourceId, searchQuery);
        attachments = FileUtils.getAttachments(this.sourceType, this.sourceId, cpId, searchQuery);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateListIfAdded());
        }
    }

    @Override
    public void onStatus(int status, String message) {
        try {
            // Messages have the form "COMMAND:id"; a message with no colon makes dialogTag[1]
            // throw, which ends in the catch block and showMessage(null).
            String[] dialogTag = message.split(":");
            String command = dialogTag[0];
            String id = dialogTag[1];
            if (command != null && id != null) {
                switch (command) {
                    case "CONFIRMDELETELOCAL":
                        // The id is not used here: the versions loaded when "delete local" was
                        // tapped are sent, starting again from index 0.
                        if (versions != null && versions.size() > 0) {
                            versionIndex = 0;
                            new Thread(deleteVersionsTask).start();
                            handler.post(getProgressRunnable(getString(R.string.message_delete_in_progress)));
                        }
                        break;
                    case "CONFIRMOPENATTACHMENT":
                        // Content is read on a new thread while the progress indicator is posted
                        // to the UI thread.
                        new Thread(() -> loadAttachmentContent()).start();
                        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                        break;
                    case "CONFIRMDELETEFILE":
                        if (!id.isEmpty()) {
                            // Kept so the DeleteAttachment reply can delete the local versions and
                            // the attachment itself.
                            selectedAttachmentId = id;
                            RequestManager.getInstance().deleteAttachment(this, selectedAttachmentId);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            showMessage(null);
        }
    }

    public void downloadAttachment(String atid) {
        // The loader gets runnables for progress, update, decryption message and pending states,
        // and the whole load runs on a new thread.
        Runnable run = loader.createAttachmentRunnable(atid, closeActivity, getProgressRunnable(getString(R.string.message_info_loading)), getUpdateRunnable(), getActionRunnable(getString(R.string.label_decryption_attachment)), getPendingRunnable(), null);
        new Thread(run).start();
    }

    @Override
    public void onTaskStart() {
        // Rotation stays locked while a request runs; the branches of onProgress unlock it when a
        // reply arrives.
        applyRotationLock();
    }

    @Override
    public void onProgress(String response, String serviceName) {
        super.onProgress(response, serviceName);
        // A refresh is posted for every reply before the service-specific handling.
        handler.post(getRefreshRunnable());
        switch (serviceName) {
            case "DeleteAttachment":
                Log.d("CDALOG", "DELETE_ATTACHMENT response:" + response);
                try {
                    JSONObject dataObject = new JSONObject(response).getJSONObject("DATA");
                    if (dataObject.has("result")) {
                        int result = dataObject.getInt("result");
                        // Local records are removed only when the server answers result 1; the
                        // list is reloaded either way.
                        if (result == 1) {
                            AttachmentVersionDataSource.deleteAttachmentVersion(selectedAttachmentId);
                            AttachmentDataSource.deleteAttachment(selectedAttachmentId);
                        }
                    }
                    showArchiveRoot();
                } catch (Exception ex) {
                    handler.post(getRefreshRunnable());
                    handleErrorResponse(response);
                }
                unlockOrientation();
                break;

            case "InsertAttachmentRevision":
                Log.d("CDALOG", "INSERT_ATTACHMENT_REVISION response:" + response);
                try {
                    // More versions are left: send the next one. Otherwise the local versions are
                    // deleted and the view returns to the downloads folder.
                    if (versionIndex < versions.size()) {
                        new Thread(deleteVersionsTask).start();
                        handler.post(getProgressRunnable(getString(R.string.message_delete_in_progress)));
                    } else {

                        AttachmentVersionDataSource.deleteAttachmentVersionList(versions);
                        if (rootView != null) {
                            FragmentManager supportFragmentManager= getActivity().getSupportFragmentManager();
                            FileExplorerFragment fileExplorerFragment = FileExplorerFragment.newInstance(cpId, "GOTO", getString(R.string.label_downloads), sourceId, sourceName, 3, largeMode);
                            supportFragmentManager.popBackStackImmediate("modifiedDocuments", 1);
                            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                            fragmentTransaction.replace(com.pspdfkit.R.id.container, fileExplorerFragment);
                            fragmentTransaction.addToBackStack("modifiedDocuments");
                            fragmentTransaction.commit();
                        }
                    }
                } catch (Exception e) {
                    handler.post(getRefreshRunnable());
                    handleErrorResponse(response);
                    unlockOrientation();
                }
                break;

            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:" + response);
                try {
                    // Cleared before storing starts; the StoreAttachment case treats a value still
                    // null as a failed store.
                    app.state.currentAttachment = null;
                    // storeAttachmentTask reads this field on its own thread and sets it to null
                    // when done; answers take their turn on it.
                    new Thread(() -> {
                        synchronized (storeAttachmentTask) {
                            this.response = response;
                            storeAttachmentTask.run();
                        }
                    }).start();
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handler.post(getRefreshRunnable());
                    handleErrorResponse(response);
                    unlockOrientation();
                } catch (OutOfMemoryError e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handler.post(getRefreshRunnable());
                    unlockOrientation();
                }

                break;
            case "GetAttachmentsSignature":
                Log.i(this.getClass().getSimpleName(), String.format("%s: %s", serviceName, response));
                // The signature reply is shown in a dialog tagged "StoreAttachmentsSignature",
                // which leads to the next case.
                showDialog("StoreAttachmentsSignature", response, this);
                break;
            case "StoreAttachmentsSignature":
                Log.i(this.getClass().getSimpleName(), String.format("%s: %s", serviceName, response));
                if (response != null) {
                    // A non-null reply reloads the signature list from local data on a worker
                    // thread.
                    new Thread(refreshTask).start();
                }
                unlockOrientation();
                break;
            case "StoreAttachment":
                try {
                    if (app.state.currentAttachment == null) {
                        handleErrorResponse(response);
                        unlockOrientation();
                        // Returns before dismissLoadingDialog at the end of this method runs.
                        return;
                    }
                    // For instances created with closeActivity, the host activity is finished
                    // before the download starts.
                    if (closeActivity) getActivity().finish();
                    if (pendingView != null) {
                        pendingView.findViewById(R.id.vImageDot)
                                .setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.circle_green));
                    }
                    downloadAttachment(app.state.currentAttachment.atid);
                    if (!app.state.isGuest) {
                        // For non-guest users, only the first attachment whose atid matches gets
                        // today's download date, so the row can show it after the refresh.
                        for (Attachment a : attachments) {
                            if (a.atid.equals(app.state.currentAttachment.atid)) {
                                a.localDownloadDate = new Date();
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                unlockOrientation();
                break;
            default:
                unlockOrientation();
        }
        RequestManager.getInstance().dismissLoadingDialog();
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onClick(View view) {

        try {
            // Item views carry "COMMAND:id" tags; a missing tag or a tag without a colon throws
            // and ends in showMessage(null).
            String tag = view.getTag().toString();
            String[] dialogTag = tag.split(":");
            String command = dialogTag[0];
            String id = dialogTag[1];
            if (command != null && id != null) {
                switch (command) {
                    case "DELETEFILE":
                        // The root view is stored so the delete flows know a tap in this fragment
                        // started them.
                        rootView = view.getRootView();
                        if (!id.isEmpty()) {
                            String msg;
                            // If the attachment still has local revisions, the confirmation text
                            // says they will be deleted too.
                            if (AttachmentVersionDataSource.countAttachmentVersionOfAttachment(id) > 0) {
                                msg = getString(R.string.message_delete_file_and_revisions);
                            } else {
                                msg = getString(R.string.message_delete_file);
                            }
                            GenericDialog dialog = GenericDialog.newInstance(2, getString(R.string.label_remove), msg, getString(R.string.label_no), null,
                                    getString(R.string.label_yes), null, null, "CONFIRMDELETEFILE:" + id, false);
                            dialog.show(getChildFragmentManager(), "confirm");
                        }
                        break;
                    case "DELETELOCAL":
                        rootView = view.getRootView();
                        // The versions are stored in the field now because the confirmation in
                        // onStatus sends this list.
                        versions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(id);
                        if (versions != null && versions.size() > 0) {
                            // The plural text follows the number of versions; two versions pick
                            // the plural form for 2.
                            GenericDialog dialog = GenericDialog.newInstance(2, getString(R.string.label_remove), getResources().getQuantityString(R.plurals.message_delete_local_copy, versions.size()), getString(R.string.label_no), null,
                                    getString(R.string.label_yes), null, null, "CONFIRMDELETELOCAL:" + id, false);
                            dialog.show(getChildFragmentManager(), "confirm");
                        }
                        break;
                    case "FID":
                        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).lockRightDrawer();
                        // Folder navigation runs as a runnable on the handler, with the right
                        // drawer locked first when hosted by MainActivity.
                        handler.post(loader.createFolderRunnable(id, attachmentFolders, attachmentView, isVideoArchive, sourceName));
                        break;
                    case "ATID":
                        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).lockRightDrawer();
                        // The row is kept so its status dot can be updated when the
                        // StoreAttachment reply arrives.
                        pendingView = view;
                        downloadAttachment(id);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            showMessage(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Signature mode is on when the signature flag is set or when sourceType is 6, read
            // after super.onCreate.
            signatureMode = (getArguments().getBoolean("SIGNATURETYPE", false) || this.sourceType == 6);
            largeMode = getArguments().getBoolean("LARGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_list, container, false);
        recyclerView = v.findViewById(R.id.rvFileListItemsContainer);
        loadingIndicator = v.findViewById(R.id.fileListLoading);
        if (loadingIndicator != null) {
            // The loading indicator starts visible only in large mode; updateList and
            // updateSignatureList hide it.
            loadingIndicator.setVisibility(largeMode ? View.VISIBLE : View.GONE);
        }
        return v;
    }

    @Override
    public void onError(Exception e) {
        handler.post(getRefreshRunnable());
    }

    @Override
    public void onPause() {
        // Drops every queued refresh, progress and delayed runnable so none of them runs on a
        // paused fragment; threads already started keep running.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here so the background runnables report to this instance once it has resumed.
        listener = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Signatures are fetched from the server only in large signature mode, for non-guest
        // users, with network access, and when the server supports version 3.7.10; otherwise the
        // list is loaded from local data.
        if (signatureMode && largeMode && !app.state.isGuest
                && RequestManager.getInstance().isNetworkAvailable()
                && ServerVersionChecker.isVersionSupported("3.7.10")) {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            requestSignature();
        } else {
            new Thread(refreshTask).start();
        }
        // Rotation is unlocked once loading has started, whichever path was chosen.
        unlockOrientation();
    }
}
