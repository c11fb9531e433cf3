/*
 * Runs one archive fetch per intent. onHandleIntent records the current activity and, if one is
 * shown, its file explorer fragment, marks archives unsynced and asks RequestManager for the
 * archive of the current search query, with this service as the callback. Results come back
 * through onProgress, which routes a "GetArchive" response to a "StoreArchive" server task on the
 * explorer fragment or on a visible conversation list. It then marks archives synced and stops the
 * service through ServiceManager. onError only records the message for the next onProgress call;
 * the "type_archives" extra selects video mode.
 */
package com.dornetix.cda.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;

public class ArchivesService extends IntentService implements SyncCallback {
    private final String tag = getClass().getSimpleName();
    private App app;
    private CdaBaseActivity activity;
    private FileExplorerFragment fragment;

    private boolean videoMode;

    /**
     * hasError and errorMessage carry state from onError into the next onProgress call, and are
     * reset only when that call's command is not valid.
     */
    private boolean hasError = false;
    private String errorMessage = "";


    public ArchivesService() {
        super("ArchivesService");
    }

    private void requestArchives() {
        // With no search query nothing is requested, so archivesSynced stays false and
        // finishArchiveRequest is never reached.
        if(app.state.searchQuery != null) {
            RequestManager.getInstance().getArchive(this, app.state.searchQuery, true, videoMode);
        }
    }

    private void finishArchiveRequest() {
        Log.i(tag, "Archive Service stopped...");
        app.state.archivesSynced = true;
        // The stopped service type must match the mode chosen in onHandleIntent, so video fetches
        // stop GET_VIDEO_ARCHIVES.
        ServiceManager.getInstance().stopService(activity, videoMode ? ServiceManager.ServiceType.GET_VIDEO_ARCHIVES : ServiceManager.ServiceType.GET_ARCHIVES);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onProgress(String data, String command) {

        // A pending error with an invalid command is only logged and cleared; no result is routed
        // in that case.
        if (hasError && !StringUtils.isValid(command)) {
            Log.i(tag, String.format("%s: %s", command, errorMessage));
            hasError = false;
            errorMessage = "";
        }
        else if (app.getCurrentActivity() instanceof CdaBaseActivity && !((CdaBaseActivity) app.getCurrentActivity()).loginUser(data, command, hasError)) {
            ((CdaBaseActivity) app.getCurrentActivity()).handleErrorResponse(data);
        }
        else if (fragment != null) {
            Log.i(tag, String.format("%s: %s", command, data));
            switch (command) {
                case "GetArchive":
                    // Uses the activity captured when the intent was handled, not the one current
                    // now.
                    activity.runServerTask("StoreArchive", data, fragment.getCurrentExplorer());
                    break;
            }
        } else if (app.getCurrentActivity() instanceof CdaBaseActivity && ((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment() instanceof ConversationListFragment) {
            Log.i(tag, String.format("%s: %s", command, data));
            switch (command) {
                case "GetArchive":
                    activity.runServerTask("StoreArchive", data, (ConversationListFragment) ((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment());
                    break;
            }
        }

        // Runs after every branch, so each progress callback marks archives synced and stops the
        // service.
        finishArchiveRequest();
    }

    @Override
    public void onError(Exception e) {
        this.errorMessage = e.getMessage();
        hasError = true;
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            app = App.getInstance();

            // Any other or missing extra value selects normal archive mode.
            videoMode = intent.getSerializableExtra("type_archives") == ServiceManager.ServiceType.GET_VIDEO_ARCHIVES;

            // The activity captured here is the one later used for StoreArchive tasks and for
            // stopping the service.
            activity = (CdaBaseActivity) app.getCurrentActivity();
            app.state.archivesSynced = false;


            // fragment stays null when no file explorer is shown, which sends onProgress to the
            // conversation-list branch.
            if (((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment() instanceof FileExplorerFragment) {
                this.fragment = (FileExplorerFragment) ((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment();
            }

            requestArchives();
        }
    }

}
