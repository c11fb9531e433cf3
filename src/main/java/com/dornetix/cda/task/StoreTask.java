/*
 * Saves a server reply into local storage off the UI thread, choosing the SyncResponseParser
 * routine by an action name. execute takes the action, the App instance and the reply data.
 * doInBackground stores the action in a field, runs the matching parser call and returns a short
 * status text or a parser-supplied id. onPostExecute then hands that result and the action to the
 * listener's onProgress, so the listener tells the steps apart by action. Most parser failures are
 * only logged and end as a null result; failures outside those guards reach onError instead.
 */
package com.dornetix.cda.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callbacks.SyncCallback;

import org.json.JSONObject;

public class StoreTask extends AsyncTask<Object, Void, String> {
    private SyncCallback listener;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null if reading the first argument
     * throws.
     */
    private String action;

    /**
     * The listener may be null; every callback site checks for that.
     */
    public StoreTask(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... values) {
        try {
            // Arguments are positional: fewer than three, a null entry at 0 or 2, or a non-App at
            // 1 throws here and ends in the outer catch, which calls onError and returns "error on
            // saving".
            action = values[0].toString();
            App application = (App) values[1];
            // The reply is taken through toString; most parsers get this text, and a few cases
            // wrap it in a JSONObject first.
            String data = values[2].toString();
            String result = null;

            // A null App skips every case, so the task returns null without any error callback.
            if (application != null) {
                // An action matching no case also leaves result null; each case sets its status
                // text only after its parser call returns normally, so an exception caught inside
                // a case keeps result null.
                switch (action) {
                    // Shares saveAttachments with StoreLatestAttachments; only the status text
                    // differs.
                    case "StoreAttachmentsSignature":
                        try {
                            SyncResponseParser.saveAttachments(data);
                            result = "attachments signature stored";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing attachments signature: %s", e.getMessage()));
                        }

                        break;
                    case "StoreAttachment":
                        // result is set only when saveAttachmentContent returns true, so a false
                        // return and an exception both give null.
                        try {
                            if (SyncResponseParser.saveAttachmentContent(new JSONObject(data), application))
                                result = "attachment stored";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    case "StoreLatestAttachments":
                        try {
                            SyncResponseParser.saveAttachments(data);
                            result = "latest attachments stored";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing latest attachments: %s", e.getMessage()));
                        }

                        break;
                    case "StoreLatestMeetings":
                        try {
                            SyncResponseParser.saveLastUserMeetings(data);
                            result = "latest attachments stored";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing latest meetings: %s", e.getMessage()));
                        }

                        break;
                    case "StoreLatesNews":
                        try {
                            SyncResponseParser.saveLastNews(data);
                            result = "latest news stored";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing latest news: %s", e.getMessage()));
                        }

                        break;
                    case "StoreMeetings":
                        try {
                            SyncResponseParser.saveMeetings(data);
                            result = "meetings stored";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing meetings list: %s", e.getMessage()));
                        }

                        break;
                    case "StoreMeetingDetail":
                        try {
                            SyncResponseParser.saveMeeting(data);
                            result = "stored meeting details";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing meeting detail: %s", e.getMessage()));
                        }

                        break;
                    // syncAllData's boolean decides the status: true gives the text, false gives
                    // null just as an exception does.
                    case "StoreMeetingList":
                        try {
                            if (SyncResponseParser.syncAllData(data))
                                result = "meeting list parsed and saved";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    case "StoreMeetingMinutes":
                        try {
                            SyncResponseParser.saveMeetingMinutes(data);
                            result = "stored meeting minutes";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error parsing meeting minutes: %s", e.getMessage()));
                        }

                        break;
                    // The reply is parsed as a JSONObject first; malformed JSON throws
                    // JSONException, which is caught here like a parser failure.
                    case "StoreReportMeeting":
                        try {
                            if (SyncResponseParser.saveReportFile(new JSONObject(data)))
                                result = "report stored";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    case "StoreCompanies":
                        try {
                            SyncResponseParser.syncCompanies(data);
                            result = "companies stored";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    case "StoreCompaniesFeeds":
                        try {
                            SyncResponseParser.updateCompanyFeeds(data);
                            result = "companies feeds stored";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    // As with StoreMeetingList, a false return from syncAttachmentsAndNews gives
                    // null just as an exception does.
                    case "StoreRecentHomeChanges":
                        try {
                            if (SyncResponseParser.syncAttachmentsAndNews(data))
                                result = "recent home changes parsed and saved";
                        } catch (Exception e) {
                            // Failure leaves the result null without notifying the listener
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }
                        break;
                    case "StoreLogos":
                        // This call has no local catch: an exception from saveCompanyLogos reaches
                        // the outer handler, notifies onError and returns "error on saving"
                        // instead of null.
                        SyncResponseParser.saveCompanyLogos(data);
                        result = "CDAlogos stored";
                        break;
                    case "StoreAttachmentRevisions":
                        try {
                            SyncResponseParser.saveAttachmentVersions(data);
                            result = "stored attachment versions";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "StorePersonalNotes":
                        try {
                            SyncResponseParser.saveNotes(data);
                            result = "stored personal notes of attachment";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "StoreArchive":
                        try {
                            // The result here is whatever saveFolderAndGetId returns, an
                            // identifier rather than a status text, and it stays null if the call
                            // throws.
                            result = SyncResponseParser.saveFolderAndGetId(data);
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "StoreDeletedData":
                        // Also without a local catch: processDeletions returning false yields
                        // "error", and an exception goes to onError with "error on saving".
                        if (SyncResponseParser.processDeletions(data))
                            result = "Deleted data upadte";
                        else
                            result = "error";
                        break;
                    case "StorePrincipalPictures":
                        try {
                            SyncResponseParser.savePrincipalPictures(data);
                            result = "stored principal pictures";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "StoreCommunications":
                        try {
                            SyncResponseParser.saveCommunications(data);
                            result = "stored communications";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "StoreConversations":
                        try {
                            SyncResponseParser.saveConversations(data);
                            result = "stored conversations";
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    // This case and CheckAddAudioToMeetingPoint never set result, so the listener
                    // always receives null for them whether the handler succeeds or fails.
                    case "AckRecordAudio":
                        try {
                            SyncResponseParser.handleAudioChunkDeleted(data);
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                    case "CheckAddAudioToMeetingPoint":
                        try {
                            SyncResponseParser.handleSaveResult(data);
                        } catch (Exception e) {
                            Log.e(StoreTask.this.getClass().getSimpleName(), String.format("Error %s: %s", action, e.getMessage()));
                        }

                        break;
                }
            }

            // Passed to onPostExecute unchanged; null is possible from several paths above.
            return result;
        } catch (Exception e) {
            // Only exceptions escaping the switch land here, such as bad arguments or the
            // StoreLogos and StoreDeletedData calls; the listener is notified from the background
            // thread.
            if (listener != null)
                listener.onError(e);
        }

        return "error on saving";
    }

    /**
     * Runs on the UI thread when publishProgress is called and forwards to onFinish, carrying no
     * progress value.
     */
    @Override
    public void onProgressUpdate(Void... arg0) {
        if (listener != null)
            listener.onFinish();
    }

    /**
     * Runs on the UI thread before doInBackground, so onTaskStart precedes every other callback of
     * this task.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onTaskStart();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs after doInBackground returns, including the "error on saving" path, so a failed
        // task yields both onError and onProgress.
        if (listener != null)
            listener.onProgress(result, action);
    }

}
