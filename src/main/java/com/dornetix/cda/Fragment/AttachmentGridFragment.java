/*
 * Lists a source's attachments in a vertical grid and its folders in a horizontal grid, and runs
 * the open and delete flows for an attachment. onCreate sets the grid spans for the current
 * orientation and builds the item listener; onCreateView binds the views and calls
 * showArchiveRoot, which loads folders and attachments through FileUtils and fills both lists.
 * Picking an attachment starts a loader thread; its "GetAttachmentByATID" reply is handed to a
 * StoreTask on a worker thread, and the "StoreAttachment" reply opens PrepareDocumentActivity. A
 * "CONFIRMDELETEFILE" status saves the file id in pendingFileId, and the later "DeleteAttachment"
 * reply uses it to drop local records before the root is reloaded.
 */
package com.dornetix.cda.Fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.adapters.AttachmentExplorerAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import org.json.JSONObject;

public class AttachmentGridFragment extends AttachmentBaseFragment implements SyncCallback {
    private RecyclerView folderRecyclerView;
    private TextView directoryText;
    private RecyclerView attachmentRecyclerView;
    public AttachmentExplorerAdapter.OnItemActionListener itemListener;
    /**
     * Non-null only while the empty-state child fragment is in the container, so the placeholder
     * is added once and removed once.
     */
    private Fragment emptyFragment;
    /**
     * Set by onStatus before a delete request and read when the "DeleteAttachment" reply arrives;
     * only one delete is tracked, so a second confirmation before the first reply overwrites it.
     */
    private String pendingFileId;

    /**
     * Static, so all instances share them; each onCreate overwrites them for the current
     * orientation.
     */
    private static int spanCountAttachments;
    private static int spanCountFolders;


    /**
     * CPID and SEARCHQUERY are stored under uppercase keys, unlike the other arguments, so any
     * reader must use those exact keys.
     */
    public static AttachmentGridFragment newInstance(String sourceId, String sourceName, int sourceType, boolean closeActivity, String cpId, String searchQuery) {

        AttachmentGridFragment fragment = new AttachmentGridFragment();

        Bundle args = new Bundle();

        args.putString("sourceId", sourceId);
        args.putString("sourceName", sourceName);
        args.putInt("sourceType", sourceType);
        args.putBoolean("closeActivity", closeActivity);
        args.putString("CPID", cpId);
        args.putString("SEARCHQUERY", searchQuery);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void showArchiveRoot() {
        // Folders are reloaded here, and showAttachmentFolders also reloads the attachments.
        attachmentFolders = FileUtils.getFolders(sourceType, sourceId, searchQuery);
        showAttachmentFolders();
    }

    public void refresh2() {
        showArchiveRoot();
    }

    @Override
    public void onStatus(int eventResponseCode, String msg) {
        try {
            // A message such as "CONFIRMDELETEFILE:42" gives command CONFIRMDELETEFILE and id 42;
            // a message with no second part throws on messages[1], which the catch turns into
            // showMessage(null).
            String[] messages = msg.split(":");
            String command = messages[0];
            String fileId = messages[1];
            switch (command) {
                case "CONFIRMDELETEFILE":
                    if (fileId == null || fileId.isEmpty())
                        break;

                    pendingFileId = fileId;
                    // The reply comes back through onProgress under "DeleteAttachment", where
                    // pendingFileId is read again.
                    RequestManager.getInstance().deleteAttachment(this, pendingFileId);

                    handler.post(getProgressRunnable(getString(R.string.message_delete_in_progress)));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            showMessage(null);
        }
    }

    private void showAttachmentGrid() {
        // A non-empty list shows the grid and removes the placeholder; a null or empty list shows
        // the placeholder instead.
        if (attachments != null && attachments.size() > 0) {
            attachmentRecyclerView.setVisibility(View.VISIBLE);
            if (emptyFragment != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.remove(emptyFragment);
                ft.commit();
                emptyFragment = null;
            }
            // The adapter and layout manager are rebuilt on each call rather than updated in
            // place.
            AttachmentExplorerAdapter navigatorAdapter = new AttachmentExplorerAdapter(getActivity(), attachments, itemListener, this);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCountAttachments);

            attachmentRecyclerView.setLayoutManager(layoutManager);
            attachmentRecyclerView.setHasFixedSize(true);
            attachmentRecyclerView.setAdapter(navigatorAdapter);
        } else {
            // The placeholder is created only while emptyFragment is null, so repeated empty loads
            // do not stack transactions.
            if (emptyFragment == null) {
                emptyFragment = EmptyStateFragment.newInstance(getString(R.string.label_empty_attachments), R.mipmap.ic_empty_doc);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.gridLayoutAttachmentsContainer, emptyFragment);
                ft.commit();
            }
        }

    }

    private void showAttachmentFolders() {
        // Attachments are loaded only when sourceId is set or the source type is 2, 3 or 6;
        // otherwise the attachments list keeps its earlier contents.
        if ((sourceId != null) || (sourceType == 2) || (sourceType == 3) || (sourceType == 6))
            loadAttachmentsFromDataSource();

        if (attachmentFolders != null)
            Log.d("CDALOG", String.format("Attachment Folders: %s", attachmentFolders.size()));
        else
            Log.d("CDALOG", "No Attachment Folders");

        // Types 2, 3 and 6 hide the folder header and list; for other types the folder adapter is
        // built only when folders is non-null.
        if ((sourceType == 2) || (sourceType == 3) || (sourceType == 6)) {
            directoryText.setVisibility(View.GONE);
            folderRecyclerView.setVisibility(View.GONE);
        } else {
            if (attachmentFolders != null) {
                //Data adapter
                AttachmentExplorerAdapter mAdapter = new AttachmentExplorerAdapter(getActivity(), attachmentFolders, null, itemListener, this);

                // Horizontal, so spanCountFolders is the number of rows, with folders scrolling
                // sideways.
                GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), spanCountFolders, GridLayoutManager.HORIZONTAL, false);
                folderRecyclerView.setLayoutManager(mLayoutManager);
                folderRecyclerView.setHasFixedSize(true);
                folderRecyclerView.setAdapter(mAdapter);
            }
        }

    }

    private void createItemListener() {
        itemListener = new AttachmentExplorerAdapter.OnItemActionListener() {
            @Override
            public void onAttachmentSelected(Attachment attachment) {
                ((MainActivity) getActivity()).lockRightDrawer();
                // The attachment's atid is kept in archiveFolderName and then passed to the loader
                // runnable, which runs on its own thread.
                archiveFolderName = attachment.atid;
                Thread t = new Thread(loader.createAttachmentRunnable(archiveFolderName, closeActivity, getProgressRunnable(getString(R.string.message_info_loading)),
                        getUpdateRunnable(),
                        getActionRunnable(getString(R.string.label_decryption_attachment)),
                        getPendingRunnable(), null));
                t.start();
            }

            @Override
            public void onFolderSelected(AttachmentFolder folder) {
                ((MainActivity) getActivity()).lockRightDrawer();
                // Folder navigation is posted to the handler rather than run on a new thread.
                handler.post(loader.createFolderRunnable(folder.fid, attachmentFolders, attachmentView, isVideoArchive, sourceName));
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;

        // Landscape gives 4 attachment columns and 3 folder rows; portrait gives 3 and 4.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCountAttachments = 4;
            spanCountFolders = 3;
        } else {
            spanCountAttachments = 3;
            spanCountFolders = 4;
        }

        // Must run before onCreateView, because showArchiveRoot there passes itemListener to both
        // adapters.
        createItemListener();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_file_grid, container, false);

        directoryText = (TextView) view.findViewById(R.id.tvGridDirectoryFileExplorer);
        folderRecyclerView = (RecyclerView) view.findViewById(R.id.rvGridDirectoryFileExplorer);
        attachmentRecyclerView = (RecyclerView) view.findViewById(R.id.rvGridFileFileExplorer);

        // Runs after the views are found, since the show methods dereference them.
        showArchiveRoot();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (attachmentView != null) {
            attachmentView.setRefreshEnabled(true);
        }
    }


    @Override
    public void onFinish() {
    }

    @Override
    public void onError(Exception ex) {
        String message = ex.getMessage();

        handler.post(getRefreshRunnable());
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTaskStart() {
        // Rotation stays locked until a branch of onProgress or an error path calls
        // unlockOrientation.
        applyRotationLock();
    }

    @Override
    public void onProgress(final String result, String identifier) {
        super.onProgress(result, identifier);
        // Every reply first posts a refresh and dismisses the loading dialog, whatever its
        // identifier.
        handler.post(getRefreshRunnable());
        RequestManager.getInstance().dismissLoadingDialog();
        switch (identifier) {
            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:" + result);
                try {
                    // Cleared so the "StoreAttachment" branch can treat a still-null value as a
                    // failed store.
                    app.state.currentAttachment = null;

                    handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));

                    // The store is started on a worker thread; the lock on loadAttachmentTask
                    // makes setting and consuming pendingResponse one step for concurrent replies.
                    new Thread(() -> {
                        synchronized (loadAttachmentTask) {
                            pendingResponse = result;
                            loadAttachmentTask.run();
                        }
                    }).start();

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handler.post(getRefreshRunnable());
                    handleErrorResponse(result);
                    unlockOrientation();
                } catch (OutOfMemoryError e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handler.post(getRefreshRunnable());
                    unlockOrientation();
                }
                break;
            // On success of the fetch no unlock happens above; orientation is released here, after
            // the store reply.
            case "StoreAttachment":
                try {
                    // A null current attachment means the store did not produce one, so the error
                    // is shown and the branch ends early.
                    if (app.state.currentAttachment == null) {
                        handleErrorResponse(result);
                        unlockOrientation();
                        break;
                    }
                    // With closeActivity set, the host activity finishes before
                    // PrepareDocumentActivity starts.
                    if (closeActivity)
                        getActivity().finish();
                    startActivity(new Intent(getActivity(), PrepareDocumentActivity.class));
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(result);
                }
                unlockOrientation();
                break;
            case "DeleteAttachment":
                Log.d("CDALOG", "DELETE_ATTACHMENT response:" + result);
                try {
                    // Expects a body like {"DATA":{"result":1}}; a missing DATA throws into the
                    // catch, and any result other than 1 deletes nothing but still reloads the
                    // root.
                    JSONObject jsonObj = new JSONObject(result);
                    jsonObj = jsonObj.getJSONObject("DATA");

                    if (jsonObj.has("result")) {
                        if (jsonObj.getInt("result") == 1) {
                            // Versions are deleted before the attachment row itself.
                            AttachmentVersionDataSource.deleteAttachmentVersion(pendingFileId);
                            AttachmentDataSource.deleteAttachment(pendingFileId);
                        }
                    }

                    // The root is reloaded through the handler instead of inline in this callback.
                    handler.post(this::showArchiveRoot);
                } catch (Exception e) {
                    handler.post(getRefreshRunnable());
                    handleErrorResponse(result);
                }
                unlockOrientation();
                break;
            default:
                unlockOrientation();
                break;
        }
    }

    /**
     * Also serves as the lock object in onProgress, so it must stay the same instance.
     */
    private Runnable loadAttachmentTask = () -> {
        storeAttachmentInBackground();
    };

    private void storeAttachmentInBackground() {
        try {
            // This fragment is the task's callback, and "StoreAttachment" is the identifier
            // onProgress switches on; the thread-pool executor keeps it off the serial executor.
            AsyncTask<Object, Void, String> storeTask = new StoreTask(this);
            JSONObject response = new JSONObject(pendingResponse);
            JSONObject jsonObject = response.getJSONObject("DATA");
            JSONObject jsonObjAttachment = jsonObject.getJSONObject("Attachment");
            storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jsonObjAttachment);
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            handleErrorResponse(pendingResponse);
            // Refresh is posted with a 10 ms delay after the error is handled.
            handler.postDelayed(getRefreshRunnable(), 10L);
        } catch (OutOfMemoryError e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            handler.postDelayed(getRefreshRunnable(), 10L);
        }
        // Cleared on every path, so a stale response is never parsed twice.
        pendingResponse = null;
    }

    private void loadAttachmentsFromDataSource() {
        // Loads and immediately renders, so callers need the attachment views already bound.
        attachments = FileUtils.getAttachments(sourceType, sourceId, cpId, searchQuery);
        showAttachmentGrid();
    }
}
