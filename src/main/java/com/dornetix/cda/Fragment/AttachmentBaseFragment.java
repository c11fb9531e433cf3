/*
 * Opens attachment folders for a source whose identifiers arrive as fragment arguments, and shows
 * them in the FileExplorerFragment found in the host activity's container. A sync callback
 * reporting "StoreArchive" with a valid response starts a worker thread that looks the folder up
 * by that id. The result is handed back to the UI thread, where it is either opened in the
 * explorer or replaced by an error message. While the explorer is refreshing, the lookup is
 * skipped: the archive root is shown and the refresh is stopped. The offline flag set by onError
 * is read on the next progress callback.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.List;

public abstract class AttachmentBaseFragment extends BaseFragment implements SyncCallback {
    protected String sourceId;
    protected String sourceName;
    protected int sourceType;
    protected boolean closeActivity;
    protected String cpId;

    protected List<Attachment> attachments;
    protected List<AttachmentFolder> attachmentFolders;

    protected String searchQuery;
    protected String archiveFolderName;
    protected String archiveTitle;

    protected FileExplorerFragment attachmentView;

    /**
     * Flag set when the active section is the video archives
     * and the source type is a video archive.
     */
    protected boolean isVideoArchive;

    public abstract void showArchiveRoot();

    /**
     * Runs on the worker thread started by loadFolderAsync, so only the database lookup happens
     * here and every view change is posted to the UI thread. The two posts in the refreshing
     * branch run in the order they are posted: the root is shown before the spinner stops.
     */
    private void loadAttachmentFolder(String sourceId) {
        if(attachmentView != null && attachmentView.isRefreshing()) {
            getActivity().runOnUiThread(this::showArchiveRoot);
            getActivity().runOnUiThread(this::refreshAttachments);
        } else {
            AttachmentFolder attachmentFolder = AttachmentFolderDataSource.getAttachmentFolderById(sourceId);
            getActivity().runOnUiThread(() -> onFolderLoaded(attachmentFolder));
        }
    }

    private void refreshAttachments() {
        attachmentView.stopRefreshing();
    }

    private void onFolderLoaded(AttachmentFolder attachmentFolder) {
        // A missing folder is checked first, so it shows the access-denied message even when the
        // explorer is also missing; a generic error is shown only for a found folder with no
        // explorer to open it in.
        if(attachmentFolder == null || attachmentView == null) {
            if(attachmentFolder == null) {
                showMessage(getString(R.string.error_message_user_access_denied));
            } else {
                showMessage(getString(R.string.message_generic_error));
            }
            return;
        }

        // The refresh runnable is posted to the handler before the folder is opened, and
        // openFolder runs at once on this UI-thread pass.
        handler.post(getRefreshRunnable());
        attachmentView.openFolder(attachmentFolder);
    }

    private void loadFolderAsync(String sourceId_) {
        new Thread(() -> loadAttachmentFolder(sourceId_)).start();
    }

    @Override
    public void onProgress(String response, String option) {
        if (confirmAction(response, option, offline)) {
            switch (option) {
                case "StoreArchive":
                    if (StringUtils.isValid(response)) {
                        loadFolderAsync(response);
                    }

                    break;
            }
        } else {
            // When confirmAction rejects the callback, the stored label is logged, then the
            // offline flag and label are reset so the next callback starts clean.
            Log.e(AttachmentBaseFragment.class.getSimpleName(), label);
            offline = false;
            label = "";
        }
    }

    @Override
    public void onError(Exception ex) {
        // Only marks the fragment offline; the flag takes effect on the next onProgress through
        // confirmAction.
        offline = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loader = new AttachmentNavigator(getActivity(), this, handler);

        if (getArguments() != null) {
            sourceId = getArguments().getString("sourceId");
            sourceName = getArguments().getString("sourceName");
            sourceType = getArguments().getInt("sourceType");
            closeActivity = getArguments().getBoolean("closeActivity");
            cpId = getArguments().getString("CPID");
            searchQuery = getArguments().getString("SEARCHQUERY");
        } else {
            searchQuery = "";
        }

        // Looks up whatever fragment sits in the activity container; anything that is not a
        // FileExplorerFragment leaves attachmentView null, which the null checks above handle.
        if(attachmentView == null || savedInstanceState != null) {
            Fragment attachmentFragment = getActivity().getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
            attachmentView = attachmentFragment instanceof FileExplorerFragment ? (FileExplorerFragment) attachmentFragment : null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, because the current screen can change while this fragment is
        // paused; for example, sourceType 7 on any screen other than "VIDEO_ARCHIVES" gives false.
        isVideoArchive = app.state.currentScreen.equals("VIDEO_ARCHIVES") && sourceType == 7;
    }
}
