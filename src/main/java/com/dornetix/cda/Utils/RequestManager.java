/*
 * Sends every server command the app issues and tracks groups of them as one sync batch. Each
 * public request method checks its required strings and connectivity through canSendRequest,
 * builds a body of command name plus a JSON object from RequestBuilder, and runs a RequestTask on
 * the shared thread-pool executor with the caller's SyncCallback. Batch entry points such as
 * startSync and countPendingSyncItems record command names in pendingRequests. Responses come back
 * through handleResponse, onResponseReceived and onRequestFinished until finishRequests closes the
 * batch, resets the shared counters and lists, and shows a warning if any request failed.
 * getInstance refreshes the foreground activity and server-version flags on each call, and those
 * values drive which commands and dialogs are used.
 */
package com.dornetix.cda.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.AudioChunkDataSource;
import com.dornetix.cda.DataSource.ConversationMessageDataSource;
import com.dornetix.cda.DataSource.DateFormatDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.TimeZoneDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.AudioChunk;
import com.dornetix.cda.Models.CDARange;
import com.dornetix.cda.Models.ConversationMessage;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.ReadObject;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.RequestTask;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    /**
     * Names of the commands the current batch is still waiting for. finishRequests treats the
     * batch as complete when this list is empty or its size equals pendingResponseCount. There is
     * only one instance, so every caller shares this list.
     */
    private List<String> pendingRequests;
    /**
     * Activity captured at the most recent getInstance call. It supplies strings, toasts and
     * loading dialogs, so a manager kept across screen changes still refers to the activity that
     * was in front when it was last fetched.
     */
    private Activity activity;
    private App app;

    private static RequestManager instance;
    private Dialog loadingDialog;
    /**
     * Counts responses to commands that were not listed in pendingRequests when they arrived,
     * excluding GetMeetingsList. It is static and is reset to 0 only inside finishRequests.
     */
    private static int pendingResponseCount;
    /**
     * Static lists filled by countPendingSyncItems and the insertUnsynced methods, and read
     * through the getters while responses are processed. finishRequests nulls the notes and
     * versions lists but does not touch the messages list.
     */
    private static List<Note> unsyncedNotes;
    private static List<AttachmentVersion> unsyncedVersions;
    private static List<ConversationMessage> unsyncedMessages;
    /**
     * Both version flags are recomputed from ServerVersionChecker on every getInstance call. They
     * choose between old and new command names and decide whether reference data, news, file
     * uploads and disclaimer strings are requested.
     */
    private boolean supportsV26 = false;
    private boolean supportsV30 = false;
    /**
     * Outcome flag for the current batch. onResponseReceived clears it when its second argument is
     * false. finishRequests reads it, turns it into the dialog decision and sets it back to true.
     */
    private boolean noErrors = true;

    /**
     * Creates the single instance lazily, then refreshes app, activity and both version flags on
     * every call. Callers should fetch the instance just before use so dialogs attach to the
     * activity currently in front. The method is synchronized, so concurrent first calls cannot
     * create two instances.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
            if (instance.pendingRequests == null) {
                instance.pendingRequests = new ArrayList<>();
            }
        }
        instance.app = App.getInstance();
        instance.activity = instance.app.getCurrentActivity();
        instance.supportsV26 = ServerVersionChecker.isVersionSupported("2.6.0");
        instance.supportsV30 = ServerVersionChecker.isVersionSupported("3.0.0");
        return instance;
    }

    /**
     * Does nothing when the list is null, which keeps batch registration from throwing if the list
     * was never created.
     */
    private void addPendingRequest(String requestName) {
        if (pendingRequests != null) {
            pendingRequests.add(requestName);
        }
    }

    /**
     * Returns true only when the request may go out. The required strings are checked first, so an
     * invalid parameter shows the request-errors dialog even when offline. Calling with no
     * arguments, or with a null or empty array, skips the parameter check. Both dialogs also
     * dismiss any loading dialog.
     */
    private boolean canSendRequest(String... obligatoryParams) {
        if (obligatoryParams != null && obligatoryParams.length > 0 && !StringUtils.areValid(obligatoryParams)) {
            showRequestErrorsDialog(activity);
            return false;
        } else if (!isNetworkAvailable()) {
            showOfflineDialog(activity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expects a top-level JSON object with a string TYPE field. A JSON array body or a missing
     * TYPE makes the constructor or getString throw JSONException to the caller. On TYPE ERROR the
     * raw response goes to the activity's error handler and the loading dialog is dismissed.
     */
    private boolean checkResponseNotError(CdaBaseActivity activity, String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        if (jsonResponse.getString("TYPE").equals("ERROR")) {
            activity.handleErrorResponse(response);
            RequestManager.getInstance().dismissLoadingDialog();
            return false;
        } else return true;
    }

    /**
     * A true result lets the caller process the response. A null response returns true without any
     * checks. Otherwise three checks run in order: valid JSON, TYPE not ERROR, and
     * handleResponseError. A failing check is overridden for commands starting with "Store". A
     * JSONException, for example from a JSON array body or a missing TYPE, returns false even for
     * Store commands. The cached activity must be a CdaBaseActivity for the casts to succeed.
     */
    public boolean handleResponse(String response, String command, boolean hasError) {
        try {
            if (response != null) {
                return (isValidJson(response) && checkResponseNotError((CdaBaseActivity) activity, response) && handleResponseError((CdaBaseActivity) activity, response, command, hasError)) || command.startsWith("Store");
            } else {
                return true;
            }
        } catch (JSONException je) {
            return false;
        }
    }

    /**
     * Only the second branch returns true. Each failing branch logs, shows a toast, reports the
     * command to the batch with false as the success argument, and unlocks the activity's
     * orientation, so the batch can still finish and the screen does not stay locked.
     */
    private boolean handleResponseError(CdaBaseActivity activity, String response, String command, boolean resultError) {
        if (resultError) {
            Log.d("CDALOG", "Error executing: " + command);
            Toast.makeText(this.activity, this.activity.getString(R.string.message_comm_error), Toast.LENGTH_LONG).show();
            // Passing false records a failure for the batch. The resulting finishRequests call may
            // close the batch and show the warning dialog.
            RequestManager.getInstance().onResponseReceived(command, false);
            activity.unlockOrientation();
            return false;
        } else if (response != null && !response.isEmpty()) {
            if (command != null) {
                return true;
            } else {
                Log.d("CDALOG", "Unrecognized command: " + command);
                Toast.makeText(this.activity, this.activity.getString(R.string.message_unrecognize_command), Toast.LENGTH_LONG).show();
                RequestManager.getInstance().onResponseReceived(command, false);
                activity.unlockOrientation();
                return false;
            }
        } else {
            Log.d("CDALOG", "Null response to: " + command);
            Toast.makeText(this.activity, this.activity.getString(R.string.message_null_resp), Toast.LENGTH_LONG).show();
            RequestManager.getInstance().onResponseReceived(command, false);
            activity.unlockOrientation();
            return false;
        }
    }

    // Returns false while requests are still outstanding or when one of the finished requests failed
    private boolean finishRequests() {
        // The batch completes when no names are left, or when the number of remaining names equals
        // the number of unlisted responses. Example: with pending [A, B] and one earlier unlisted
        // response, the removal of A leaves size 1, which equals count 1, so the batch closes.
        if (pendingRequests.size() == 0 || pendingRequests.size() == pendingResponseCount) {
            // The error state is captured and the counters are reset before any dialog is shown,
            // so the next batch starts from a clean state even if showing the dialog fails.
            boolean hadError = !noErrors;
            noErrors = true;
            pendingResponseCount = 0;
            // The unsynced versions and notes are released here, so getAttachmentVersion and
            // getUnsyncedNotes return null after a batch ends until countPendingSyncItems loads
            // them again.
            if (unsyncedVersions != null) {
                unsyncedVersions.clear();
                unsyncedVersions = null;
            }
            if (unsyncedNotes != null) {
                unsyncedNotes.clear();
                unsyncedNotes = null;
            }
            if (hadError) {
                // The warning text depends on whether the foreground screen is the login screen or
                // a screen after login. The current activity is read fresh from App here, not from
                // the cached field.
                boolean isOnlineDialog = app.getCurrentActivity().getClass().equals(LoginActivity.class);
                GenericDialog dialog = GenericDialog.newInstance(1, app.getCurrentActivity().getString(R.string.title_warning),
                        isOnlineDialog ? app.getCurrentActivity().getString(R.string.message_errors_requests_login) : app.getCurrentActivity().getString(R.string.message_errors_requests_synch), null, app.getCurrentActivity().getString(R.string.label_OK), null, null, null, null, false);
                dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "errorsRequests");
                // Only the error path clears the list here. Outside this path the list is emptied
                // by syncFullData and resetRequests.
                pendingRequests.clear();
                dismissLoadingDialog();
            }
            return !hadError;
        } else return false;
    }

    /**
     * The second argument acts as a success flag: false marks the batch as failed, and the error
     * paths of handleResponseError pass false. A response is counted only when its name is not
     * listed and is not GetMeetingsList. Example: pending [GetLogos] and a GetLatestMeetings
     * response raise the count from 0 to 1.
     */
    public boolean onResponseReceived(String commandName, boolean hasError) {
        if (!pendingRequests.contains(commandName) && !commandName.equals("GetMeetingsList")) {
            pendingResponseCount++;
        }
        if (!hasError) {
            if (noErrors) {
                noErrors = false;
            }
        }
        return onRequestFinished(commandName);
    }

    /**
     * An empty list closes the batch at once. A listed name is removed and then completion is
     * checked. An unlisted name with other names still pending returns false without checking, so
     * count-based completion is only evaluated after a listed removal or on an empty list.
     */
    public boolean onRequestFinished(String commandName) {
        if (pendingRequests.size() == 0) {
            return finishRequests();
        } else if (pendingRequests.contains(commandName)) {
            pendingRequests.remove(commandName);
            return finishRequests();
        } else return false;
    }

    /**
     * Returns true when nothing remains, including when the list was never created. Removing a
     * name that is not listed leaves the list unchanged.
     */
    public boolean removePendingRequest(String commandName) {
        if (pendingRequests == null) {
            return true;
        }
        pendingRequests.remove(commandName);
        return pendingRequests.size() == 0;
    }

    // body = {commandName, request JSONObject, optional third element}
    private Object[] buildRequestBody(Object... params) {
        Object[] newBody = null;
        try {
            // The body has the same length as the arguments, so missing positions stay null.
            newBody = new Object[params.length];
            if (params.length > 0) {
                String commandName = (String) params[0];
                // An invalid command name leaves slot 0 null instead of failing here.
                if (StringUtils.isValid(commandName)) {
                    newBody[0] = commandName; //should always be the commandName
                }
                // A missing or non-JSONObject second argument is replaced with an empty
                // JSONObject. A third argument is kept only when exactly three are passed; any
                // further arguments are dropped and their slots stay null.
                if (params.length >= 2 && params[1] != null && (params[1] instanceof JSONObject)) {
                    newBody[1] = params[1];//should be the request JSONObject to send
                    if (params.length == 3) {
                        newBody[2] = params[2];
                    }
                } else {
                    newBody[1] = new JSONObject();
                }
            }
        } catch (Exception e) {
            // Any exception, such as a non-String first argument, is only logged, and the
            // partially filled array is still returned and sent.
            Log.e("Requests", String.format("Error during creation body requests: %s", e.getMessage()));
        }
        return newBody;
    }

    /**
     * Always dismisses the loading dialog. The errors dialog appears only for a non-null message
     * other than "Token expired", so a failure whose exception carries no message closes the
     * loading dialog silently.
     */
    private void handleRequestError(String message) {
        dismissLoadingDialog();
        if (message != null && !message.equals("Token expired")) {
            Log.e("Requests", String.format("Error during creation json: %s", message));
            showRequestErrorsDialog(activity);
        }
    }

    /**
     * Accepts a JSON object or a JSON array. An object is tried first, and an array is tried only
     * if that parse fails.
     */
    private boolean isValidJson(String jsonStringResponse) {
        try {
            new JSONObject(jsonStringResponse);
        } catch (JSONException e_obj) {
            try {
                new JSONArray(jsonStringResponse);
            } catch (JSONException e_array) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports only the active network's connected state. No active network yields false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Both the device id and the bearer token must pass the parameter check. No loading dialog is
     * shown for token refresh.
     */
    public void refreshAccessToken(SyncCallback callback, String deviceId, String bearerToken) {
        if (canSendRequest(deviceId, bearerToken)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("RefreshAccessToken", RequestBuilder.getInstance().buildRefreshRequest(deviceId, bearerToken)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Only userName and deviceId are validated; password, OTP code and device token pass unchecked
     * to the two-step login builder. The authentication loading dialog shown before sending is
     * dismissed by handleRequestError if building or starting the task throws.
     */
    public void userLogin(SyncCallback callback, String userName, String password, String deviceId, String otpCode, String deviceToken) {
        if (canSendRequest(userName, deviceId)) {
            showLoadingDialog(activity, activity.getString(R.string.message_user_auth) + "...");
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("UserLogin", RequestBuilder.getInstance().buildTwoStepLoginRequest(userName, otpCode, password, deviceToken)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Shows the generic loading dialog before sending. startSyncIfOnline calls this as its whole
     * sync on 3.0.0 servers.
     */
    public void getCompanies(SyncCallback callback) {
        if (canSendRequest()) {
            showLoadingDialog(activity, activity.getString(R.string.message_info_loading));
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetCompanies", RequestBuilder.getInstance().buildMinimalRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Same flow as getCompanies, using the GetCompaniesFeeds command with the minimal request
     * body.
     */
    public void getCompaniesFeeds(SyncCallback callback) {
        if (canSendRequest()) {
            showLoadingDialog(activity, activity.getString(R.string.message_info_loading));
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetCompaniesFeeds", RequestBuilder.getInstance().buildMinimalRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Takes no parameters and shows no loading dialog, so failures surface only through
     * handleRequestError or the callback.
     */
    public void getPrincipalDataByUsername(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPrincipalDataByUsername", RequestBuilder.getInstance().buildPlainRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Here the exception is printed before the shared error handling runs. The authentication
     * loading dialog stays up until the response path or an error dismisses it.
     */
    public void getPrincipalIdByUsername(SyncCallback callback, String userName) {
        if (canSendRequest(userName)) {
            showLoadingDialog(activity, activity.getString(R.string.message_user_auth) + "...");
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPrincipalIDByUsername", RequestBuilder.getInstance().buildUserOnlyRequest(userName)));
            } catch (Exception e) {
                e.printStackTrace();
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * ensureReferenceData adds GetTimeZones to the pending list before calling this. Both the
     * exception path and the blocked path therefore remove that name again; otherwise the batch
     * would wait for a response that never arrives.
     */
    private void getTimeZones(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetTimeZones", RequestBuilder.getInstance().buildEmptyJson()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("GetTimeZones");
            }
        } else {
            pendingRequests.remove("GetTimeZones");
        }
    }

    /**
     * Mirrors getTimeZones for culture infos and removes its own pending name on both failure
     * paths for the same reason.
     */
    private void getCultureInfos(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetCultureInfos", RequestBuilder.getInstance().buildEmptyObject()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("GetCultureInfos");
            }
        } else {
            pendingRequests.remove("GetCultureInfos");
        }
    }

    /**
     * Uses the passed activity for the loading dialog instead of the cached one, so the dialog
     * appears on the caller's screen.
     */
    public void requestPasswordRecovery(Activity from, SyncCallback callback, String userName) {
        if (canSendRequest(userName)) {
            try {
                showLoadingDialog(from, from.getString(R.string.message_info_loading));
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("PasswordRecoveryRequest", RequestBuilder.getInstance().buildLoginOnlyRequest(userName)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * userName, email and password must pass the parameter check; oldPassword is forwarded without
     * validation.
     */
    public void changePasswordAfterRecovery(SyncCallback callback, String userName, String email, String password, String oldPassword) {
        if (canSendRequest(userName, email, password)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("ChangePasswordAfterRecovery", RequestBuilder.getInstance().buildPasswordResetRequest(userName, email, password, oldPassword)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Only newPassword and otpKey are validated. The null message makes showLoadingDialog use its
     * default text.
     */
    public void changePassword(Activity from, SyncCallback callback, String userName, String otpValue, String otpKey, String newPassword) {
        if (canSendRequest(newPassword, otpKey)) {
            try {
                showLoadingDialog(from, null);
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("ChangePassword", RequestBuilder.getInstance().buildPasswordChangeRequest(userName, otpValue, otpKey, newPassword)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The device id also goes to the RequestTask constructor, not just the request body. A null or
     * empty id sends nothing and shows no dialog.
     */
    public void checkDevice(SyncCallback callback, String deviceID) {
        if (canSendRequest()) {
            if (deviceID != null && !deviceID.isEmpty()) {
                try {
                    new RequestTask(callback, deviceID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("CheckDevice", RequestBuilder.getInstance().buildGuestRequest()));
                } catch (Exception e) {
                    handleRequestError(e.getMessage());
                }
            }
        }
    }

    /**
     * A null userData sends nothing and shows no dialog, because the null test comes after the
     * connectivity check.
     */
    public void setPrincipalDataByUsername(SyncCallback callback, JSONObject userData) {
        if (canSendRequest() && userData != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SetPrincipalDataByUsername", RequestBuilder.getInstance().buildCopyRequest(userData)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    public void getPendingInvites(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPendingInvites", RequestBuilder.getInstance().buildAuthRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Only the search text is validated. The ten extra parameters go to buildSearchRequest in the
     * same order, and null values are left to the builder.
     */
    public void searchText(SyncCallback callback, String text, String param1, String param2, String param3, String param4, String param5,
                           String param6, String param7, String param8, String param9, String param10) {

        if (canSendRequest(text)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SearchText", RequestBuilder.getInstance().buildSearchRequest(text, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }

        }

    }

    /**
     * folderId must pass the parameter check; the two flags go unchanged into the folder list
     * request.
     */
    public void getArchive(SyncCallback callback, String folderId, boolean withMembers, boolean onlyAdmin) {
        if (canSendRequest(folderId)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetArchive", RequestBuilder.getInstance().buildFolderListRequest(folderId, withMembers, onlyAdmin)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }


    /**
     * On 3.0.0 servers this requests GetMeetingsDetail with attachment and dirty-attachment data
     * but without cpid detail, forwarding isHidden. Older servers get GetMeetingByMID for
     * params[0] only, with isHidden always false, so params must hold at least one id there.
     */
    public void getMeetingDetails(SyncCallback callback, boolean isHidden, String... params) {
        if (supportsV30) {
            getMeetingsDetail(callback, false, true, true, isHidden, params);
        } else {
            getMeetingByMid(callback, params[0], false);
        }
    }

    /**
     * Sends the read map through buildReadFeedRequest.
     */
    public void markAsRead(SyncCallback callback, Map<Integer, List<ReadObject>> readObjects) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("MarkAsRead", RequestBuilder.getInstance().buildReadFeedRequest(readObjects)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sends the same kind of map as markAsRead, but through the ids builder under
     * ArchiveMarkAsRead.
     */
    public void archiveMarkAsRead(SyncCallback callback, Map<Integer, List<ReadObject>> readObjects) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("ArchiveMarkAsRead", RequestBuilder.getInstance().buildReadIdsRequest(readObjects)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * On 3.0.0 servers the GetMeetings name is registered after the task starts. The older
     * GetMeetingsList name is added beforehand by syncHomeData, and onResponseReceived never
     * counts it as unlisted.
     */
    public void getMeetingsList(SyncCallback callback) {

        if (canSendRequest()) {
            try {
                String requestCommand = supportsV30 ? "GetMeetings" : "GetMeetingsList";
                AppState state = app.state;

                // Missing dates are filled from the current day before the request is built,
                // and they stay in app state afterwards. The first two get the start of the day,
                // the last two its end.
                if (state.lastOpenedDate == null) {
                    state.lastOpenedDate = DateUtils2.getRangeStart(new Date());
                }
                if (state.lastSeenDate == null) {
                    state.lastSeenDate = DateUtils2.getRangeStart(new Date());
                }
                if (state.lastLoginDate == null) {
                    state.lastLoginDate = DateUtils2.getRangeEnd(new Date());
                }
                if (state.lastModifiedDate == null) {
                    state.lastModifiedDate = DateUtils2.getRangeEnd(new Date());
                }
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody(requestCommand, RequestBuilder.getInstance().buildDateRangeRequest()));
                // Only the new command is registered here, because syncHomeData already adds the
                // old-style name before calling.
                if (requestCommand.equals("GetMeetings")) {
                    addPendingRequest(requestCommand);
                }
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                // On failure both store-step names are dropped so a batch waiting on them can
                // still finish.
                pendingRequests.remove("StoreMeetingList");
                removePendingRequest("StoreMeetings");
            }
        }
    }

    /**
     * Used only by getMeetingDetails for servers before 3.0.0. The mid must pass the parameter
     * check.
     */
    private void getMeetingByMid(SyncCallback callback, String mid, boolean isHidden) {
        if (canSendRequest(mid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetMeetingByMID", RequestBuilder.getInstance().buildMeetingSyncRequest(mid, isHidden)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Every id in params is validated. An empty params array skips that check, and the request is
     * still sent.
     */
    public void getMeetingsDetail(SyncCallback callback, boolean withCpidDetail, boolean withDirtyAttachments, boolean withAttachments, boolean isHidden, String... params) {
        if (canSendRequest(params)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetMeetingsDetail", RequestBuilder.getInstance().buildMeetingIdsRequest(withCpidDetail, withDirtyAttachments, withAttachments, isHidden, params)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * A null bundle sends nothing and shows no dialog.
     */
    public void getReportMeeting(SyncCallback callback, Bundle extras) {
        if (canSendRequest() && extras != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetReportMeeting", RequestBuilder.getInstance().buildExtraBundleRequest(extras)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    public void getMeetingPresenceModes(SyncCallback callback, String mid) {
        if (canSendRequest(mid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetMeetingPresenceModes", RequestBuilder.getInstance().buildCategoryRequest(mid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Shows the delete-in-progress dialog first. On failure it drops DeleteAttachment from the
     * pending list in case a caller registered it.
     */
    public void deleteAttachment(SyncCallback callback, String atid) {
        if (canSendRequest(atid)) {
            try {
                showLoadingDialog(activity, activity.getString(R.string.message_delete_in_progress));
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("DeleteAttachment", RequestBuilder.getInstance().buildAttachmentIdRequest(atid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("DeleteAttachment");
            }
        }
    }

    /**
     * Every element of params must pass validation before the OTP request is built.
     */
    public void signDocument(SyncCallback callback, String... params) {
        if (canSendRequest(params)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SignDocument", RequestBuilder.getInstance().buildOtpRequest(params)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    public void respondToInvite(SyncCallback callback, String mid, String pid, String status) {
        if (canSendRequest()) {
            try {
                // Maps ACCEPT, MAYBE and REFUSE to their commands, and any other value falls back
                // to AcceptInvite. A null status throws inside the try and lands in the catch
                // below.
                String request = status.equals("ACCEPT") ? "AcceptInvite" : status.equals("MAYBE") ? "MaybeInvite" : status.equals("REFUSE") ? "RefuseInvite" : "AcceptInvite";
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody(request, RequestBuilder.getInstance().buildInviteRequest(mid, pid)));
            } catch (Exception e) {
                // A fallback text is used because handleRequestError shows no dialog for a null
                // message, and some exceptions, such as a NullPointerException, can carry none.
                handleRequestError(e.getMessage() != null ? e.getMessage() : "Unknown exception message");
            }
        }
    }

    /**
     * Sends all unsynced notes in one request. On failure it removes InsertUpdateMeetingNotes so a
     * batch that registered it is not held open.
     */
    private void insertMeetingNotes(SyncCallback callback, List<Note> notes) {

        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertUpdateMeetingNotes", RequestBuilder.getInstance().buildNotesRequest(notes)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("InsertUpdateMeetingNotes");
            }
        }
    }

    public void updateUserStatus(SyncCallback callback) {
        // Skips canSendRequest, so this status update never shows an offline or parameter dialog.
        // It is sent only when server info and a principal are both present in app state.
        if (app.state.serverInfo != null && app.state.principal != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("UpdateUserStatus", RequestBuilder.getInstance().buildSessionRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    public void getMeetingMinuteList(SyncCallback callback, Bundle bundle) {
        // A null bundle sends nothing and shows no dialog.
        if (canSendRequest() && bundle != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("MeetingMinuteList", RequestBuilder.getInstance().buildBundleRequest(bundle)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Only mid is validated; pid and status are forwarded as given.
     */
    public void insertPresence(SyncCallback callback, String mid, String pid, String status) {
        if (canSendRequest(mid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertPresence", RequestBuilder.getInstance().buildPresenceRequest(mid, pid, status)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * mid is validated; lastChangesDate goes unchecked into the meeting request.
     */
    public void getPrincipalsVisibilityOnMid(SyncCallback callback, String mid, Date lastChangesDate) {
        if (canSendRequest(mid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPrincipalsVisibilityOnMID", RequestBuilder.getInstance().buildMeetingRequest(mid, lastChangesDate)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Folder counterpart of getPrincipalsVisibilityOnMid, validating fid instead of mid.
     */
    public void getPrincipalsVisibilityOnFid(SyncCallback callback, String fid, Date lastChangesDate) {
        if (canSendRequest(fid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPrincipalsVisibilityOnFID", RequestBuilder.getInstance().buildFolderRequest(fid, lastChangesDate)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The note id must pass the parameter check.
     */
    public void getPersonalNoteById(SyncCallback callback, String nid) {
        if (canSendRequest(nid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPersonalNoteByNoteID", RequestBuilder.getInstance().buildNoteRequest(nid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The attachment id must pass the parameter check.
     */
    public void getPersonalNotes(SyncCallback callback, String atid) {
        if (canSendRequest(atid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPersonalNotes", RequestBuilder.getInstance().buildAttachmentRequest(atid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Unlike the neighbouring attachment calls, atid is not passed to the parameter check here.
     */
    public void getPersonalVersionAttachments(SyncCallback callback, String atid) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPersonalVersionAttachments", RequestBuilder.getInstance().buildIdRequest(atid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Each id in the array is validated individually through the varargs check.
     */
    public void getAttachmentSignersDetail(SyncCallback callback, String[] attachmentIds) {
        if (canSendRequest(attachmentIds)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetAttachmentSignersDetail", RequestBuilder.getInstance().buildAttachmentIdsRequest(attachmentIds)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The attachment id must pass the parameter check before the revision request is built.
     */
    public void getAttachmentRevisions(SyncCallback callback, String atid) {
        if (canSendRequest(atid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetAttachmentRevisions", RequestBuilder.getInstance().buildPersonalAttachmentRequest(atid)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sets the start to midnight of today one year back and leaves the end null. Example: a call
     * at 15:42 yields 00:00:00.000 on the same calendar day of the previous year.
     */
    public void getSurveysLastYear(SyncCallback callback, boolean withResults) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.add(Calendar.YEAR, -1);
        getUserSurveys(callback, cal.getTime(), null, withResults);
    }

    /**
     * A null bundle sends nothing and shows no dialog.
     */
    public void getCommunicationItemInfo(SyncCallback callback, Bundle bundle) {
        if (canSendRequest() && bundle != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetCommunicationItemInfo", RequestBuilder.getInstance().buildParamsRequest(bundle)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Unlike most bundle-based calls, a null bundle is not filtered here; it is passed to
     * buildSignedRequest.
     */
    public void getAttachmentsSignature(SyncCallback callback, Bundle bundle) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetAttachmentsSignature", RequestBuilder.getInstance().buildSignedRequest(bundle)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The signed id must pass the parameter check.
     */
    public void verifySignature(SyncCallback callback, String signedId) {
        if (canSendRequest(signedId)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("VerifySignature", RequestBuilder.getInstance().buildAttachmentLookupRequest(signedId)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Both signer flags are false.
     */
    public void getAttachmentByAtidDefault(SyncCallback callback, String... params) {
        getAttachmentByAtid(callback, false, false, params);
    }

    /**
     * All ids are validated. The two signer flags go unchanged into buildConvertRequest together
     * with the ids.
     */
    public void getAttachmentByAtid(SyncCallback callback, boolean withSigners, boolean withSignerMembers, String... params) {
        if (canSendRequest(params)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetAttachmentByATID", RequestBuilder.getInstance().buildConvertRequest(withSigners, withSignerMembers, params)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * The logout request is built from the validated device id.
     */
    public void userLogout(SyncCallback callback, String deviceID) {
        if (canSendRequest(deviceID)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("UserLogout", RequestBuilder.getInstance().buildUserNameRequest(deviceID)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * This and sendOtpViaSms share the same status request body and differ only in the command
     * name.
     */
    public void sendTwoStepCode(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SendTwoStepCode", RequestBuilder.getInstance().buildStatusRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    public void sendOtpViaSms(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SendOTPViaSMS", RequestBuilder.getInstance().buildStatusRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * A null bundle sends nothing and shows no dialog.
     */
    public void getCommunications(SyncCallback callback, Bundle bundle) {
        if (canSendRequest() && bundle != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetCommunications", RequestBuilder.getInstance().buildDataRequest(bundle)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * A null bundle sends nothing. syncConversationsFromIntents calls this once per conversation
     * intent.
     */
    public void getConversations(SyncCallback callback, Bundle bundle) {
        if (canSendRequest() && bundle != null) {

            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetConversations", RequestBuilder.getInstance().buildConversationRequest(bundle)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }

        }
    }

    /**
     * Takes no parameters and sends the default request under GetFavouriteAttachments.
     */
    public void getFavouriteAttachments(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetFavouriteAttachments", RequestBuilder.getInstance().buildDefaultRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Every key name is validated. countPendingSyncItems uses this to fetch the four signing
     * disclaimer strings.
     */
    public void getLocalizedStrings(SyncCallback callback, String[] names) {
        if (canSendRequest(names)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetLocalizedStrings", RequestBuilder.getInstance().buildLocalizedKeysRequest(names)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sends one message per request. countPendingSyncItems and insertUnsyncedMessages call it in a
     * loop, and a failure drops the shared command name from the pending list.
     */
    private void insertConversationMessage(SyncCallback callback, ConversationMessage message) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertConversationMessage", RequestBuilder.getInstance().buildMessageRequest(message)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("InsertConversationMessage");
            }
        }
    }

    /**
     * A null vote bundle sends nothing and shows no dialog.
     */
    public void pollVote(SyncCallback callback, Bundle pollVote) {
        if (canSendRequest() && pollVote != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("PollVote", RequestBuilder.getInstance().buildOptionsRequest(pollVote)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * A null filter sends nothing and shows no dialog.
     */
    public void getConversationsList(SyncCallback callback, Bundle filter) {
        if (canSendRequest() && filter != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetConversationsList", RequestBuilder.getInstance().buildHistoryFilterRequest(filter)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Failures here are only logged at info level. There is no error dialog, and any loading
     * dialog is left as is.
     */
    public void addAudioToMeetingPoint(SyncCallback callback, Bundle audioChunk) {
        if (canSendRequest() && audioChunk != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("AddAudioToMeetingPoint", RequestBuilder.getInstance().buildMeetingPointRequest(audioChunk)));
            } catch (Exception e) {
                Log.i("Requests", e.getMessage());
            }
        }
    }

    /**
     * Sends only when mpid is valid and there is at least one range; mfid is not validated.
     */
    public void insertMediaStatistics(SyncCallback callback, String mpid, String mfid, List<CDARange> ranges) {
        if (canSendRequest(mpid) && ranges != null && ranges.size() > 0) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertMediaStatistics", RequestBuilder.getInstance().buildRangesRequest(mpid, mfid, ranges)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Shares the audio failure handling of addAudioToMeetingPoint: log only, no dialog.
     * retryAudioChunks calls this for each chunk it resends.
     */
    public void recordAudio(SyncCallback callback, AudioChunk audioChunk) {
        if (canSendRequest() && audioChunk != null) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("RecordAudio", RequestBuilder.getInstance().buildAudioChunkRequest(audioChunk)));
            } catch (Exception e) {
                Log.i("Requests", e.getMessage());
            }
        }
    }

    /**
     * Registers the device for push notifications and removes the command from the pending list if
     * building or starting the task fails.
     */
    public void registerAppleDeviceForPush(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("RegisterAppleDeviceForPush", RequestBuilder.getInstance().buildDeviceRegistration()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("RegisterAppleDeviceForPush");
            }
        }
    }

    /**
     * With an active conversation, only that conversation is refreshed, and errors from building
     * its intent are logged. Otherwise one GetConversations request goes out per intent, with no
     * catch around them.
     */
    public void syncConversationsFromIntents(SyncCallback callback) {
        ConversationNotifier notifier = ConversationNotifier.getInstance();
        if (notifier.isConversationActive()) {
            try {
                getConversations(callback, notifier.createCurrentConversationIntent().getExtras());
            } catch (Exception e) {
                Log.d("CDALOG", "Error on requesting get conversation. Maybe running while changing screen...");
            }
        } else {
            for (Intent i : notifier.createAllConversationIntents()) {
                getConversations(callback, i.getExtras());
            }
        }
    }


    /**
     * Resends stored audio chunks without waiting for responses. A last chunk is held back while
     * two or more chunks of its recording remain stored, so it goes out only after the earlier
     * ones are gone. Each resent chunk has its retry count raised.
     */
    public void retryAudioChunks(SyncCallback callback) {
        if (canSendRequest()) {
            List<AudioChunk> chunks = AudioChunkDataSource.getAllAudioChunk();
            // number of stored chunks per recording
            Map<Object, Integer> ids = new HashMap<>();
            for (AudioChunk chunk : chunks) {
                int n = ids.containsKey(chunk.srid) ? ids.get(chunk.srid) : 0;
                ids.put(chunk.srid, n + 1);
            }
            for (AudioChunk chunk : chunks) {
                // Example: recording A has chunks 1, 2 and a last chunk, so ids holds A = 3;
                // chunks 1 and 2 are resent and the last one waits. Once only the last chunk of A
                // remains stored, its count is 1 and it is sent.
                if (!chunk.isLast || !ids.containsKey(chunk.srid) || ids.get(chunk.srid) <= 1) {
                    chunk.retry++;
                    recordAudio(callback, chunk);
                    // Last chunks are always kept. Other chunks are kept while retry is 5 or less,
                    // so a chunk reaching 6 is sent once more and then removed from storage.
                    if (chunk.isLast || chunk.retry <= 5) {
                        AudioChunkDataSource.updateAudioChunk(chunk);
                    } else {
                        AudioChunkDataSource.deleteAudioChunk(chunk.id);
                    }
                }
            }
        }
    }

    /**
     * Registered as pending only after the task starts, so a failure to start leaves the batch
     * without this name.
     */
    public void getDeletedData(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetDeletedData", RequestBuilder.getInstance().buildSyncRequest()));
                addPendingRequest("GetDeletedData");
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sends the picture request for the given person ids; syncFullData passes a single-element
     * list with the principal's ppid.
     */
    public void getPrincipalPictures(SyncCallback callback, ArrayList<String> pids) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetPrincipalPictures", RequestBuilder.getInstance().buildPersonIdsRequest(pids)));

            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sends nothing when maxRows is 0 or negative. When the task starts, GetLatestAttachments
     * joins the pending list.
     */
    private void getLatestAttachments(SyncCallback callback, int maxRows) {
        if (canSendRequest() && maxRows > 0) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetLatestAttachments", RequestBuilder.getInstance().buildPageRequest(maxRows)));
                addPendingRequest("GetLatestAttachments");
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Unlike the attachments and news variants, this command is not added to the pending list, so
     * its response is counted as unlisted.
     */
    private void getLatestMeetings(SyncCallback callback, int maxRows) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetLatestMeetings", RequestBuilder.getInstance().buildLimitedRequest(maxRows)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Registers GetLatestNews after starting. syncFullData calls this only on 2.6.0 servers.
     */
    public void getLatestNews(SyncCallback callback, int maxRows) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetLatestNews", RequestBuilder.getInstance().buildCappedRequest(maxRows)));
                addPendingRequest("GetLatestNews");
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Only mid is validated; status and hidden go unchanged into the request.
     */
    public void setMeetingStatus(SyncCallback callback, String mid, int status, boolean hidden) {
        if (canSendRequest(mid)) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("SetMeetingStatus", RequestBuilder.getInstance().buildPresenceStatusRequest(mid, status, hidden)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Either date may be null; getSurveysLastYear passes a null end. On failure the command is
     * dropped from the pending list.
     */
    private void getUserSurveys(SyncCallback callback, Date from, Date to, boolean withResults) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetUserSurveys", RequestBuilder.getInstance().buildDateCountRequest(from, to, withResults)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("GetUserSurveys");
            }
        }
    }

    /**
     * Sends every attachment whose star state changed in one request, and drops the command from
     * the pending list on failure.
     */
    public void insertAttachmentFavourites(SyncCallback callback, List<Attachment> attachments) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertAttachmentFavourites", RequestBuilder.getInstance().buildFavouritesRequest(attachments)));

            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("InsertAttachmentFavourites");
            }
        }
    }

    /**
     * Connectivity is checked once for the whole list. Each version then goes through
     * insertAttachmentRevision, which repeats the full checks.
     */
    private void insertAttachmentRevisions(SyncCallback callback, List<AttachmentVersion> version) {
        if (isNetworkAvailable()) {
            for (AttachmentVersion v : version) {
                try {
                    insertAttachmentRevision(callback, v);
                } catch (Exception e) {
                    // An exception escaping a single version marks that version through
                    // resolveErrorStatus and drops the shared command name. The loop then
                    // continues with the next version.
                    v.resolveErrorStatus();
                    pendingRequests.remove("InsertAttachmentRevision");
                }
            }
        } else {
            showOfflineDialog(activity);
        }
    }

    /**
     * Public single-version entry point, also used in a loop by insertAttachmentRevisions.
     */
    public void insertAttachmentRevision(SyncCallback callback, AttachmentVersion version) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertAttachmentRevision", RequestBuilder.getInstance().buildRevisionRequest(version)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Sends all stored document statistics in one request, removing its pending name on failure.
     */
    private void insertDocumentStatistics(SyncCallback callback, List<DocStat> stats) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("InsertDocumentStatistics", RequestBuilder.getInstance().buildAttachmentStatsRequest(stats)));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("InsertDocumentStatistics");
            }
        }
    }

    /**
     * Offline shows the dialog and sends nothing. 3.0.0 servers get the full sync; older servers
     * get the home-data sync.
     */
    public void startSync(SyncCallback callback) {
        if (!isNetworkAvailable()) {
            showOfflineDialog(activity);
        } else if (supportsV30) {
            syncFullData(callback);
        } else {
            syncHomeData(callback);
        }
    }

    /**
     * Unlike startSync, on 3.0.0 servers this sends only GetCompanies instead of the full sync.
     */
    public void startSyncIfOnline(SyncCallback callback) {
        if (!isNetworkAvailable()) {
            showOfflineDialog(activity);
        } else if (supportsV30) {
            getCompanies(callback);
        } else {
            syncHomeData(callback);
        }
    }

    /**
     * Reference data goes first, then each command name is registered before its request is sent.
     * On the login screen the Store names are registered instead of the Get names.
     */
    private void syncHomeData(SyncCallback callback) {
        ensureReferenceData(callback);
        pendingRequests.add(app.getCurrentActivity() instanceof LoginActivity ? "StoreRecentHomeChanges" : "GetRecentHomeChanges");
        getRecentHomeChanges(callback);
        pendingRequests.add(app.getCurrentActivity() instanceof LoginActivity ? "StoreMeetingList" : "GetMeetingsList");
        getMeetingsList(callback);
    }

    /**
     * When the request cannot go out, only StoreRecentHomeChanges is removed, the name
     * syncHomeData adds on the login screen.
     */
    public void getRecentHomeChanges(SyncCallback callback) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetRecentHomeChanges", RequestBuilder.getInstance().buildSettingsRequest()));
            } catch (Exception e) {
                handleRequestError(e.getMessage());
                pendingRequests.remove("StoreRecentHomeChanges");
            }
        } else {
            pendingRequests.remove("StoreRecentHomeChanges");
        }
    }

    /**
     * Empties the batch list first so stale names from earlier runs cannot block completion. Each
     * request method below then registers its own name, except getLatestMeetings and
     * getPrincipalPictures.
     */
    private void syncFullData(SyncCallback callback) {
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        } else {
            pendingRequests.clear();
        }

        getMeetingsList(callback);
        requestLatestAttachments(callback);
        requestLatestMeetings(callback);
        if (supportsV26) {
            requestLatestNews(callback);
        }
        getLogos(callback, true, true, true);
        Principal p = app.state.principal;
        if (p != null && StringUtils.isValid(p.ppid)) {
            // Builds a one-element list holding the principal's ppid. The ppid has just been
            // checked as valid.
            getPrincipalPictures(callback, new ArrayList<String>() {{
                add(app.state.principal.ppid);
            }});
        }
    }

    /**
     * Package-private. The three flags go into the request in order, and GetLogos joins the
     * pending list once the task starts.
     */
    void getLogos(SyncCallback callback, boolean minimal, boolean persIcon, boolean nirbIconSmall) {
        if (canSendRequest()) {
            try {
                new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("GetLogos", RequestBuilder.getInstance().buildFlagsRequest(minimal, persIcon, nirbIconSmall)));
                addPendingRequest("GetLogos");
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Applies only on 2.6.0 servers. Each missing reference table is registered as pending and
     * requested, and the result tells the caller whether any request was started.
     */
    public boolean ensureReferenceData(SyncCallback callback) {
        boolean mustSync = false;
        if (supportsV26) {
            if (!TimeZoneDataSource.isPopulated()) {
                mustSync = true;
                pendingRequests.add("GetTimeZones");
                getTimeZones(callback);
            }
            if (!DateFormatDataSource.isPopulated()) {
                mustSync = true;
                pendingRequests.add("GetCultureInfos");
                getCultureInfos(callback);
            }
        }
        return mustSync;
    }

    /**
     * Batch helpers using a fixed count of 5 rows.
     */
    public void requestLatestAttachments(SyncCallback callback) {
        getLatestAttachments(callback, 5);
    }

    public void requestLatestMeetings(SyncCallback callback) {
        getLatestMeetings(callback, 5);
    }

    public void requestLatestNews(SyncCallback callback) {
        getLatestNews(callback, 5);
    }

    /**
     * Loads all locally pending data, sends each kind, and returns the number of sync items
     * started. Statistics, notes, messages, favourites, files and disclaimers count once each;
     * versions count one per version. Example: 3 stats, 2 notes and 4 versions give 1 + 1 + 4 = 6.
     */
    public int countPendingSyncItems(SyncCallback callback) {
        int items = 0;
        List<DocStat> stats = DocStatDataSource.getAllDocStat();
        // These three lists are stored in the static fields so the response handling can look them
        // up through the getters.
        unsyncedNotes = NoteDataSource.getAllNotesNotSynched();
        unsyncedVersions = AttachmentVersionDataSource.getAllVersionsNotSynched();
        unsyncedMessages = ConversationMessageDataSource.getAllMessagesNotSynched();
        List<Attachment> pendingFavs = AttachmentDataSource.getStarChangedAttachments();
        if (stats != null && stats.size() > 0) {
            items++;
            insertDocumentStatistics(callback, stats);
        }
        if (unsyncedNotes != null && unsyncedNotes.size() > 0) {
            items++;
            insertMeetingNotes(callback, unsyncedNotes);
        }
        if (unsyncedMessages != null && unsyncedMessages.size() > 0) {
            items++;
            for (ConversationMessage cm : unsyncedMessages) {
                insertConversationMessage(callback, cm);
            }
        }
        if (unsyncedVersions != null && unsyncedVersions.size() > 0) {
            // Adds one item per version, so items grows by the list size.
            for (int i = 0; i < unsyncedVersions.size(); i++) {
                items++;
            }
            insertAttachmentRevisions(callback, unsyncedVersions);
        }
        if (pendingFavs != null && pendingFavs.size() > 0) {
            items++;
            insertAttachmentFavourites(callback, pendingFavs);
        }
        // Local files waiting for upload are sent only to 2.6.0 servers.
        if (supportsV26) {
            List<Attachment> unsynchedFiles = AttachmentDataSource.getAllAttachmentNotSynch();
            if (unsynchedFiles != null && unsynchedFiles.size() > 0) {
                items++;
                uploadUnsyncedAttachments(callback, unsynchedFiles);
            }
        }
        // Disclaimer strings are fetched only while app state has none and the server is 3.0.0 or
        // newer.
        if (app.state.disclaimers == null && supportsV30) {
            items++;
            getLocalizedStrings(callback, new String[]{
                    "sign_disclaimer_breakExport",
                    "sign_disclaimer_cleanExport",
                    "sign_disclaimer_download",
                    "sign_disclaimer_sign"
            });
        }
        return items;
    }

    /**
     * Reads each attachment's stored content by atid and extension, then uploads it with the
     * attachment's fields in the order uploadAttachment expects.
     */
    private void uploadUnsyncedAttachments(SyncCallback callback, List<Attachment> unsynchedFiles) {
        for (int i = 0; i < unsynchedFiles.size(); i++) {
            Attachment a = unsynchedFiles.get(i);
            String atid = a.atid;
            String filename = a.name;
            String description = a.descr;
            String cpid = a.cpid;
            String mid = a.meetingId;
            String mpid = a.meetingPointId;
            String fid = a.folderId;
            String ext = a.extension;
            int status = a.status;
            byte[] content = LocalFileManager.readAttachmentContent(atid, ext);
            uploadAttachment(callback, atid, filename, description, cpid, mid, mpid, fid, content, status);
        }
    }

    /**
     * atid and filename are validated. Null or empty content shows the request-errors dialog
     * instead of sending.
     */
    public void uploadAttachment(SyncCallback callback, String atid, String filename, String description, String cpid, String mid, String mpid, String fid, byte[] content, int status) {
        if (canSendRequest(atid, filename)) {
            try {
                if (content != null && content.length != 0) {
                    // When the file was opened from an external source, the import extension is
                    // appended if the name lacks it. Example: if getExtensionFile returns ".pdf",
                    // "report" becomes "report.pdf", while "report.pdf" is left unchanged.
                    if (app.state.importFile.isOpenFromExternalFile() && !filename.contains(app.state.importFile.getExtensionFile())) {
                        filename = filename.concat(app.state.importFile.getExtensionFile());
                    }
                    new RequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequestBody("UploadAttachment", RequestBuilder.getInstance().buildUploadRequest(atid, filename, description, cpid, mid, mpid, fid, content, status)));
                } else {
                    showRequestErrorsDialog(activity);
                }
            } catch (Exception e) {
                handleRequestError(e.getMessage());
            }
        }
    }

    /**
     * Returns the shared list loaded by the last sync count or insertUnsyncedNotes. It is null
     * after finishRequests.
     */
    public List<Note> getUnsyncedNotes() {
        return unsyncedNotes;
    }

    /**
     * Compares the argument with each cached version's avid. Returns null when no version matches
     * or when the list has not been loaded or was cleared by finishRequests.
     */
    public AttachmentVersion getAttachmentVersion(String atid) {
        if (unsyncedVersions != null) {
            for (AttachmentVersion a : unsyncedVersions) {
                if (a.avid.equals(atid)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list loaded by the last sync count or insertUnsyncedMessages. finishRequests
     * does not clear this one.
     */
    public List<ConversationMessage> getUnsyncedMessages() {
        return unsyncedMessages;
    }

    /**
     * Reloads unsynced messages into the shared field and sends each one separately. An empty list
     * sends nothing.
     */
    public void insertUnsyncedMessages(SyncCallback callback) {
        unsyncedMessages = ConversationMessageDataSource.getAllMessagesNotSynched();
        if (unsyncedMessages != null) {
            for (ConversationMessage cm : unsyncedMessages) {
                insertConversationMessage(callback, cm);
            }
        }
    }

    /**
     * Reloads unsynced notes into the shared field and sends them in one request only when at
     * least one exists.
     */
    public void insertUnsyncedNotes(SyncCallback callback) {
        unsyncedNotes = NoteDataSource.getAllNotesNotSynched();
        if (unsyncedNotes != null && unsyncedNotes.size() > 0) {
            insertMeetingNotes(callback, unsyncedNotes);
        }
    }

    /**
     * Drops every pending name and the loading dialog, but leaves the response counter and error
     * flag for finishRequests to reset.
     */
    public void resetRequests() {
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
        dismissLoadingDialog();
    }

    /**
     * Exceptions from dismissing are swallowed, so calling this after the dialog's window has gone
     * does not crash. The field is cleared only when dismiss succeeds.
     */
    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Texts come from the passed activity, but the dialog is shown through the current activity's
     * fragment manager, and any loading dialog is closed first.
     */
    private void showOfflineDialog(Activity activity) {
        GenericDialog dialog = GenericDialog.newInstance(1, activity.getString(R.string.title_warning), activity.getString(R.string.message_errors_lost_connection), null, activity.getString(R.string.label_OK), null, null, "offline_dialog", null, true);
        dismissLoadingDialog();
        dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "offlineMode");
    }

    /**
     * Shown with the same fragment tag as the offline dialog.
     */
    private void showRequestErrorsDialog(Activity activity) {
        GenericDialog dialog = GenericDialog.newInstance(0, activity.getString(R.string.title_warning), activity.getString(R.string.message_errors_requests),
                null, activity.getString(R.string.label_OK), null, null, null, null, true);
        dismissLoadingDialog();
        dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "offlineMode");
    }

    /**
     * Replaces any open loading dialog with a new one that the user cannot cancel. A null message
     * shows the default download text. Failures are only logged, so the request still goes out
     * without a dialog.
     */
    private void showLoadingDialog(Context context, String message) {
        try {
            if (loadingDialog != null) {
                dismissLoadingDialog();
                loadingDialog = null;
            }
            loadingDialog = new Dialog(context);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            TextView loadingMessage = (TextView) loadingDialog.findViewById(R.id.tvDialogLoadingMessage);
            loadingMessage.setText(message == null ? app.getString(R.string.message_download_content) : message);
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("Requests", e.getMessage());
        }
    }
}
