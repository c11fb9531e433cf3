/*
 * Uploads locally recorded user data and then clears or updates the local copies once the server
 * accepts each upload. onHandleIntent calls countPendingSyncItems with this service as callback
 * and keeps the returned count; each onProgress decrements it and acts on the response by command
 * name. onError marks the next response as failed. When the count reaches zero, the UPDATE_STATS
 * service is stopped.
 */
package com.dornetix.cda.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.ConversationMessageDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.ServiceManager.ServiceType;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callbacks.SyncCallback;

public class UpdateUserStatsService extends IntentService implements SyncCallback {

    private final String tag = this.getClass().getSimpleName();
    private App app;
    /**
     * Set from countPendingSyncItems and decremented by each onProgress; it assumes exactly one
     * response per counted request.
     */
    private int pendingRequests;
    private boolean failed = false;
    private String lastError = "";

    public UpdateUserStatsService() {
        super("UpdateUserStatusService");
    }

    /**
     * With 3 pending requests, the third response brings the count to 0 and the service is
     * stopped.
     */
    private void notifyStatsUpdatedIfDone() {
        if (pendingRequests == 0) {
            ServiceManager.getInstance().stopService(app.getCurrentActivity(),
                    ServiceType.UPDATE_STATS);
        }
    }

    private void clearStarredAttachments(String result) {
        AttachmentDataSource.resetStarChangedAttachments();
    }

    private void insertAttachment(String result) {
        try {
            SyncResponseParser.updateAttachmentVersion(result);
        } catch (Exception ex) {
            Log.e(tag, String.format("Error insert attachment: %s", ex.getMessage()));
        }
    }

    private void deleteDocStats(String result) {
        DocStatDataSource.deleteAllDocStat();
    }

    private void insertConversationMessages(String result) {
        // The messages written locally come from RequestManager's unsynced list, not from the
        // response text.
        if (RequestManager.getInstance().getUnsyncedMessages() != null) {
            ConversationMessageDataSource.insertOrUpdateConversationMessageList(
                    RequestManager.getInstance().getUnsyncedMessages());
        }
    }

    private void insertNotes(String result) {
        if (RequestManager.getInstance().getUnsyncedNotes() != null) {
            NoteDataSource.insertOrUpdateNoteList(RequestManager.getInstance().getUnsyncedNotes());
        }
    }

    private void updateAttachmentFavourites(String result) {
        SyncResponseParser.setAttachmentSynched(result);
    }

    private void requestStatsUpdate() {
        // A count of 0 means nothing will call back, so the service is stopped at once instead of
        // waiting.
        pendingRequests = RequestManager.getInstance().countPendingSyncItems(this);
        if (pendingRequests == 0) {
            ServiceManager.getInstance().stopService(app.getCurrentActivity(),
                    ServiceType.UPDATE_STATS);
        }
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String result, String command) {
        Log.d(tag, String.format("%s: %s", command, result));

        // The count drops before the response is checked, so failed responses still count toward
        // completion.
        pendingRequests--;

        // A preceding onError or a response that is not OK skips local updates; unknown command
        // names are ignored.
        if (!failed && SyncResponseParser.isResponseOk(result)) {
            switch (command) {
                case "InsertDocumentStatistics":
                    deleteDocStats(result);
                    break;
                case "InsertConversationMessage":
                    insertConversationMessages(result);
                    break;
                case "InsertUpdateMeetingNotes":
                    insertNotes(result);
                    break;
                case "InsertAttachmentFavourites":
                    clearStarredAttachments(result);
                    break;
                case "UploadAttachment":
                    updateAttachmentFavourites(result);
                    break;
                case "InsertAttachmentRevision":
                    insertAttachment(result);
                    break;
                case "GetLocalizedStrings":
                    app.state.disclaimers = Disclamers.fromJSON(result);
                    break;
            }
        } else {
            Log.e(tag, String.format("%s: %s", command, lastError));
            // Both error fields are reset so that only the response right after onError is treated
            // as failed.
            failed = false;
            lastError = "";
        }

        notifyStatsUpdatedIfDone();
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception error) {
        // The message is kept for the log line written by the next onProgress.
        failed = true;
        lastError = error.getMessage();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            this.app = App.getInstance();

            requestStatsUpdate();
        }
    }
}
