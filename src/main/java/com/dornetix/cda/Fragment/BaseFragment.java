/*
 * Provides the shared behaviour for the app's screens. onCreate takes the App singleton and its
 * main-thread Handler, and dialogs, loading indicators, server tasks and login are routed through
 * the host activity when it is a CdaBaseActivity. Server error JSON is turned into dialogs or into
 * device-wipe actions. Task callbacks tie the pieces together: onTaskStart locks the screen
 * orientation and onProgress dispatches by command name. An attachment response is stored on a
 * worker thread, and the StoreAttachment result then opens PrepareDocumentActivity; most UI work
 * is posted to the shared handler rather than run directly.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.List;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public  abstract class BaseFragment extends Fragment implements StatusListener,SyncCallback {

    /**
     * Set from App.getInstance() in onCreate and null before that, so every method that uses it
     * needs onCreate to have run.
     */
    protected App app;
    protected boolean offline = false;
    /**
     * The app's main-thread handler, assigned in onCreate; loading, dismiss and meeting runnables
     * are all posted here.
     */
    protected Handler handler;
    protected String label = "";

    /**
     * True when onCreate ran without saved state, meaning the fragment was not recreated;
     * isOnlineAllowed requires it.
     */
    protected boolean firstCreate = true;
    /**
     * Replaced on every startLoad call; the StoreMeetingDetail branch of onProgress posts through
     * it, so startLoad must have run first.
     */
    protected AttachmentNavigator loader;

    /**
     * All three conditions must hold: ServerVersionChecker accepts "3.0.0", the fragment was not
     * restored from saved state, and the user is not a guest. A fragment recreated after a
     * rotation therefore reports false even on a supported server.
     */
    public boolean isOnlineAllowed(){
        return ServerVersionChecker.isVersionSupported("3.0.0") && firstCreate && !app.state.isGuest;
    }

    /**
     * Casts without a type check, so the host must be a CdaBaseActivity.
     */
    protected void showMessage(String message) {

        ((CdaBaseActivity) getActivity()).showGenericError(message);

    }

    /**
     * Reads the ERRORS array of a server response, applies any FORCE_ACTION for each entry, and
     * maps error_code to one message shown in a single generic dialog. Invalid JSON, a missing
     * ERRORS array or an entry without error_code falls into the outer catch, which shows the
     * generic message instead. An empty ERRORS array shows the generic message through the normal
     * path.
     */
    public void handleErrorResponse(final String response){
        try {

            // Set to 1 by the codes that end the scan. Codes 7, 22, 46, 8 and unknown codes leave
            // it at 0, so a later entry may overwrite their message. For example,
            // [{error_code:7},{error_code:58}] sets the locked-out text, continues, and then 58
            // replaces it and stops, so the database message is shown.
            int errorCode = 0;
            String messageString = getString(R.string.message_generic_error);

            JSONObject responseObject = new JSONObject(response);

                final JSONArray error = responseObject.getJSONArray("ERRORS");

                for (int i = 0; i < error.length(); i++) {

                    JSONObject errorObject = error.getJSONObject(i);
                    // An entry without FORCE_ACTION makes getString throw; the inner catch only
                    // logs it, and that entry's error_code is still evaluated below.
                    try{
                        String action = errorObject.getString("FORCE_ACTION");
                        switch(action){
                            // Wipes local data: table contents are deleted and the data source is
                            // closed before the server list file is read.
                            case "DELETE_DEVICE":

                                if (app!=null) {
                                    app.state.dataSource.deleteAllTableContent();
                                    app.state.dataSource.close();

                                            List<ServerInfo> serverInfoList = ServerInfo.fromJSON(new JSONArray(FileUtils.readFileContent(getActivity().getApplicationContext(), "serverInfoList.txt")));

                                            // With two or more known servers, only the current
                                            // server's user data is removed, keyed by its guid.
                                            // With fewer, all local storage is removed and the app
                                            // opens the uninstall screen.
                                            if(serverInfoList != null && serverInfoList.size() >= 2){
                                                SecretKey secretKey = KeystoreHelper.getLocalSecretKey(getActivity().getApplicationContext());
                                                // When the keystore key exists, removal goes through
                                                // OfflineLoginManager using that key and its IV;
                                                // otherwise the database and files are deleted
                                                // directly by guid.
                                                if(secretKey != null){
                                                    OfflineLoginManager offlineLoginManager = new OfflineLoginManager(secretKey, KeystoreHelper.getCipherIv(getActivity().getApplicationContext()));
                                                    offlineLoginManager.deleteOfflineUser(getActivity().getApplicationContext(), app.state.serverInfo.guid);
                                                }else {
                                                    LocalFileManager.deleteUserDatabase(getActivity().getApplicationContext(), app.state.serverInfo.guid);
                                                    LocalFileManager.deleteUserFiles(getActivity().getApplicationContext(), app.state.serverInfo.guid);
                                                }




                                            }else{
                                                try{
                                                    SecretKey secretKey = KeystoreHelper.getLocalSecretKey(getActivity().getApplicationContext());
                                                    if(secretKey != null){
                                                        OfflineLoginManager offlineLoginManager = new OfflineLoginManager(secretKey, KeystoreHelper.getCipherIv(getActivity().getApplicationContext()));
                                                        offlineLoginManager.deleteAllDatabases(getActivity().getApplicationContext());
                                                    }else {
                                                        LocalFileManager.deleteAllStorage(getActivity().getApplicationContext());
                                                    }
                                                }finally {
                                                    // This runs inside a finally, so preferences are
                                                    // cleared and the system uninstall screen is started
                                                    // even if deleting storage throws. That exception
                                                    // then reaches the inner catch and skips the state
                                                    // reset below.
                                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.clear();
                                                    editor.apply();

                                                    Uri packageUri = Uri.parse("package:com.dornetix.cda");
                                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                                    startActivity(uninstallIntent);
                                                }

                                            }

                                    // Reached only when the deletion steps did not throw; it
                                    // leaves guest mode and drops the cached local data.
                                    app.state.isGuest = false;
                                    app.state.localData = null;

                                }else{
                                    // Without the App instance nothing can be wiped, so the
                                    // process exits at once.
                                    System.exit(0);
                                }



                                        break;
                        }
                    }catch(Exception e2){
                        e2.printStackTrace();
                        Log.e("CDALOG", "Error response not processed:" + e2.getMessage());
                    }

                    // A missing error_code makes getInt throw into the outer catch, which discards
                    // any message set by earlier entries.
                    switch (errorObject.getInt("error_code")) {

                        case 1:
                            errorCode = 1;
                            messageString = getString(R.string.error_message_wrong_password);
                            break;
                        // Code 0 with a non-blank access token is treated as an expired session:
                        // the token dialog is shown and the method returns without the generic
                        // dialog. With a blank token it reports an unknown username.
                        case 0:
                            errorCode = 1;
                            if(!StringUtils.isBlank(app.state.principal.accessToken)) {
                                TokenExpiredDialog.getInstance().show(getFragmentManager(), "token_expired");
                                return;
                            }else {
                                errorCode = 1;
                                messageString = getString(R.string.error_message_username_not_found);
                            }
                            break;

                        case 7:
                            messageString = getString(R.string.error_message_user_locked_out);
                            break;

                        case 58:
                            errorCode = 1;
                            messageString = getString(R.string.error_message_cannot_retrive_content_database);
                            break;

                        case 59:
                            errorCode = 1;
                            messageString = getString(R.string.error_message_cannot_retrive_content_remote);
                            break;

                        case 11: // AP is not enabled
                            errorCode = 1;
                            messageString = getString(R.string.error_message_ap_not_enabled);
                            break;

                        case 10: // Device is not enabled
                            errorCode = 1;
                            messageString = getString(R.string.error_message_device_not_enabled);
                            break;

                        case 42: // User cannot access file
                            errorCode = 1;
                            messageString = getString(R.string.error_message_user_cannot_access_file);
                            break;
                        case 46: // Meeting is locked
                            messageString = getString(R.string.error_message_meeting_locked);
                            break;
                        case 55: // 2Step code expired
                            errorCode = 1;
                            messageString = getString(R.string.error_message_two_step_code_expired);
                            break;
                        case 56: // 2Step code wrong
                            errorCode = 1;
                            messageString = getString(R.string.error_message_two_step_code_wrong);
                            break;
                        case 54: // 2Step code needed
                            errorCode = 1;
                            messageString = getString(R.string.error_message_two_step_code_empty);
                            break;

                        case 22:
                            messageString = getString(R.string.error_message_password_not_compliant);
                            break;

                        case 670:
                            errorCode = 1;
                            messageString = getString(R.string.error_message_cannot_apply_watermark);
                            break;

                        // Falls into default, which only breaks, so the message stays as set here.
                        case 8:
                            messageString = getString(R.string.error_user_cannot_access_with_android);

                        default:
                            break;
                    }
                    // The scan stops at the first entry whose code set errorCode, so that entry's
                    // message is the one shown.
                    if (errorCode == 1) {
                        break;
                    }
                }
            // Shown once after the loop, with the last message chosen.
            GenericDialog.newInstance(0,
                    getString(R.string.title_generic_error),
                    messageString,
                    null,
                    getString(R.string.label_OK),
                    null,
                    null,
                    null,
                    null,
                    true).show(getFragmentManager(), "genericError");
        }catch(Exception e){
            Log.e("CDALOG", "Error parsing error response");
            GenericDialog.newInstance(0,
                    getString(R.string.title_generic_error),
                    getString(R.string.message_generic_error),
                    null,
                    getString(R.string.label_OK),
                    null,
                    null,
                    null,
                    null,
                    true).show(getFragmentManager(), "genericError");


        }

    }

    /**
     * Returns the activity's loading-indicator task for the given message; the cast assumes a
     * CdaBaseActivity host.
     */
    protected Runnable getProgressRunnable(String message){
        return ((CdaBaseActivity)getActivity()).createLoadingTask(message);
    }

    /**
     * Hands the command, url and callback to the activity's runServerTask; does nothing when the
     * host is another activity type.
     */
    public void showDialog(String command, String url, SyncCallback syncCallback) {

        if (getActivity() instanceof CdaBaseActivity) {
            ((CdaBaseActivity) getActivity()).runServerTask(command, url, syncCallback);
        }
    }

    /**
     * Returns null when the host is not a CdaBaseActivity; posting null to a Handler throws, so
     * callers must check.
     */
    public Runnable getActionRunnable(String command) {

        if (getActivity() instanceof CdaBaseActivity) {
            return ((CdaBaseActivity) getActivity()).createProgressTask(command);
        }
        return null;

    }

    /**
     * Releases the lock set by applyRotationLock; it is skipped once the fragment is detached.
     */
    protected void unlockOrientation() {

        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Binds a new navigator to the current activity, with this fragment as listener and the shared
     * handler, then posts its meeting-loading runnable; noFixed is passed through unchanged.
     */
    public void startLoad(String meetingId, boolean noFixed) {

        loader = new AttachmentNavigator(getActivity(), this, handler);
        handler.post(loader.createMeetingRunnable(meetingId, noFixed));
    }

    /**
     * Delegates login to the host activity; returns false when the host is not a CdaBaseActivity.
     */
    public boolean confirmAction(String username, String password, boolean reauthenticate) {
        if (getActivity() instanceof CdaBaseActivity) {

            return ((CdaBaseActivity) getActivity()).loginUser(username, password, reauthenticate);
        }
        return false;
    }

    /**
     * Pins the current orientation so the screen cannot rotate while a task runs;
     * unlockOrientation releases it.
     */
    @Override
    public void onTaskStart() {
        applyRotationLock();
    }

    /**
     * Dispatches on the command name. Only unrecognised commands unlock the orientation, so the
     * three handled commands leave it locked.
     */
    @Override
    public void onProgress(final String response, final String command) {

        getRefreshRunnable();

        switch (command) {

            case "StoreMeetingDetail":
                Log.i(getClass().getSimpleName(), String.format("%s: %s", command, response));
                // Reloads the current meeting by its mid through the navigator created in
                // startLoad.
                handler.post(loader.createMeetingRunnable(app.state.currentMeeting.mid, false));

                break;

            case "GetAttachmentByATID":

                try
                {
                    // Cleared before the store starts, so the StoreAttachment branch can tell
                    // whether anything set it since.
                    app.state.currentAttachment = null;
                    handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                    // Remembered so the worker in createAttachmentTask clears it only if no newer
                    // response has replaced it.
                    pendingResponse = response;
                    // JSON parsing and the store task start happen off the main thread; the
                    // loading runnable posted above is already queued.
                    new Thread( createAttachmentTask(response) ).start();

                }catch(Exception e){
                    Log.d("CDALOG","ERROR:"+e.getMessage());
                    handleErrorResponse(response);
                }
                break;

            case "StoreAttachment":

                try {
                    // Null means nothing stored an attachment since the GetAttachmentByATID branch
                    // cleared it, so the response is reported as an error.
                    if(app.state.currentAttachment == null) {
                        handleErrorResponse(response);
                    }else {
                        Intent openDocument = new Intent(getActivity(), PrepareDocumentActivity.class);

                        startActivity(openDocument);
                    }

                }catch(Exception e){
                    Log.d("CDALOG","ERROR:"+e.getMessage());
                    handleErrorResponse(response);
                }

                break;
            default:
                unlockOrientation();
                break;
        }
    }

    @Override
    public void onFinish() {

    }


    @Override
    public void onError(Exception exception) {

    }

    /**
     * Asks the host activity to rebuild its options menu; any failure is only logged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            if (getActivity() instanceof CdaBaseActivity) {

                ((CdaBaseActivity) getActivity()).refreshOptionsMenu();
             }

        }catch(Exception e){
            Log.e("CDALOG","Error attaching single meeting " + e.getMessage());
        }
    }

    /**
     * Builds the worker body for an attachment response: it extracts DATA.Attachment and runs
     * StoreTask on the thread-pool executor with the command "StoreAttachment", the app and that
     * object. A parse failure shows the error dialog and dismisses the loading indicator after 10
     * ms; an OutOfMemoryError only dismisses it.
     */
    private Runnable createAttachmentTask(final String attachmentResponse) {
        return new Runnable() {
        @Override
        public void run() {

            try {
                AsyncTask<Object, Void, String> storeTask = new StoreTask(BaseFragment.this);
                JSONObject att = new JSONObject(attachmentResponse).getJSONObject("DATA").getJSONObject("Attachment");
                storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, att);

            }catch (Exception e) {
                Log.d("CDALOG", "ERROR:"+e.getMessage());
                handleErrorResponse(attachmentResponse);
                handler.postDelayed(getRefreshRunnable(),10);
            }catch(OutOfMemoryError e2){
                Log.d("CDALOG", "ERROR:"+e2.getMessage());
                handler.postDelayed(getRefreshRunnable(),10);
            }
            // Compares by reference: pendingResponse is cleared only if it still holds this exact
            // response, so a newer GetAttachmentByATID response is kept.
            if (pendingResponse == attachmentResponse) pendingResponse = null;


        }
    };
    }

    /**
     * The last attachment response handed to a worker, held until that worker finishes.
     */
    protected String pendingResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = App.getInstance();

        handler = app.getMainHandler();

        // Null state means a fresh creation, not a recreation after a configuration change or a
        // process restore.
        firstCreate = savedInstanceState == null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Posts the activity's dialog-dismiss task first, then its loading-dismiss task.
        handler.post(getUpdateRunnable());
        handler.post(getRefreshRunnable());
        try {


            if (getActivity() instanceof CdaBaseActivity) {
                CdaBaseActivity activity = (CdaBaseActivity) getActivity();
                if (activity.optionsMenu != null) {
                    MenuItem item = activity.optionsMenu.findItem(R.id.action_offline);
                    // The offline action is visible only in guest mode.
                    if (item != null) item.setVisible(app.state.isGuest);
                }

                if (app.analytics != null) {
                    // Reports the class name of the activity's current fragment as both screen
                    // name and class; any failure, including a null current fragment, is logged
                    // below.
                    app.analytics.setCurrentScreen(activity, activity.getCurrentFragment().getClass().getSimpleName(), activity.getCurrentFragment().getClass().getSimpleName());
                }
            }

        }catch (Exception e){
            Log.e("CDALOG", "Error showing offline label: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {

        // Dismisses any loading indicator before the fragment stops.
        handler.post(getRefreshRunnable());

        super.onStop();

    }

    public void refresh() {
        handler.post(getRefreshRunnable());
    }

    /**
     * Returns the activity's dismiss-loading task, or null when the host is not a CdaBaseActivity.
     */
    protected Runnable getRefreshRunnable(){

        if (getActivity() instanceof CdaBaseActivity) {

            return ((CdaBaseActivity) getActivity()).createDismissLoadingTask();
        }
        return null;
    }

    /**
     * Warns that the action is unavailable offline; the dialog is tagged "offlineMode".
     */
    protected void showOfflineDialog() {

        GenericDialog.newInstance(0,
                getString(R.string.title_warning),
                getString(R.string.message_cannot_perform_offline),
                null,
                getString(R.string.label_OK),
                null,
                null,
                null,
                null,
                true).show(getFragmentManager(), "offlineMode");

    }



    protected void showMeetingLockedDialog() {

        GenericDialog.newInstance(0,
                getString(R.string.title_info),
                getString(R.string.message_meeting_is_locked),
                null,
                getString(R.string.label_OK),
                null,
                null,
                null,
                null,
                true).show(getFragmentManager(), "meetingLocked");


    }


    /**
     * popBackStack only enqueues the pop, so it happens after this returns; true is returned
     * whether or not an entry existed.
     */
    public boolean goBack() {

        getFragmentManager().popBackStack();
        return  true;
    }

    /**
     * Returns the activity's dismissDialogTask, or null for any other host.
     */
    public  Runnable getUpdateRunnable(){

        if (getActivity() instanceof CdaBaseActivity) {

            return ((CdaBaseActivity) getActivity()).dismissDialogTask;
        }
        return null;
    }

    /**
     * Returns the activity's dismissProgressTask, or null for any other host.
     */
    public  Runnable getPendingRunnable(){

        if (getActivity() instanceof CdaBaseActivity) {

            return ((CdaBaseActivity) getActivity()).dismissProgressTask;
        }
        return null;
    }

    /**
     * Maps the concrete subclass to a fixed screen tag by testing types in order, so a class
     * deriving from two listed types gets the first match; unlisted fragments get null.
     */
    public String getScreenName(){

        if(this instanceof HomeFragment){
            return "HOME";
        }else if(this instanceof MeetingListFragment){
            return "MEETINGS";
        }else if(this instanceof SearchFragment){
            return "SEARCHADVANCED";
        }else if(this instanceof CommunicationListFragment){
            return "COMMUNICATIONS";
        }else if(this instanceof WebBrowserFragment){
            return "BROWSER";
        }else if(this instanceof FileExplorerFragment){
            return "DOC";
        }else if(this instanceof NewsFragment){
            return "NEWS";
        }else if(this instanceof SingleMeetingFragment){
            return "SINGLE";
        }else if(this instanceof SurveyListFragment){
            return "SURVEY";
        }else if(this instanceof ConversationListFragment){
            return "DISCUSSIONS";
        }else if(this instanceof MinutesFragment){
            return "MINUTES";
        }else if(this instanceof FaqFragment){
            return "FAQ";
        }
        return null;
    }

    /**
     * Returns the activity's isPortrait result, or false when the host is not a CdaBaseActivity.
     */
    public boolean hasActiveSession() {
        if (getActivity() instanceof CdaBaseActivity) {
            return  ((CdaBaseActivity)getActivity()).isPortrait();
        }
        return false;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onQueryChanged(String query) {


    }

    public void onRetry() {

    }

    /**
     * Locks the activity to the orientation it shows now. The first branch covers devices whose
     * natural orientation is portrait, where rotation maps directly; for example, ROTATION_90 in
     * landscape gives LANDSCAPE. The else branch covers natural-landscape devices and shifts by
     * one step: ROTATION_0 gives LANDSCAPE, ROTATION_90 gives REVERSE_PORTRAIT, ROTATION_180 gives
     * REVERSE_LANDSCAPE and ROTATION_270 gives PORTRAIT.
     */
    protected void applyRotationLock() {
        // hier wird die Ausrichtung bestimmt und gesetzt.
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        final int orientation = this.getResources().getConfiguration().orientation;
        int constantToApply;
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && orientation == Configuration.ORIENTATION_PORTRAIT)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            // hier wird überprüft, ob das Telefon hochkant oder quer ist
            switch (rotation) {
                case Surface.ROTATION_90:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    constantToApply = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // Ausrichtung nicht unter Android Version 8 (API 26) setzen
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            getActivity().setRequestedOrientation(constantToApply);
        }
    }

}
