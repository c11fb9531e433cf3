/*
 * Base activity that the app's screens extend, holding the behaviour they share. onCreate sets the
 * shared App, handler, secure-window flag and locale. onResume either sends an expired session
 * back to login or re-arms auto logout and starts the status services, and onPause stops them
 * again. It swaps fragments into one container and shows loading, progress, error and lock
 * dialogs, keeping each in a field so it can be dismissed later. Server error payloads are parsed
 * into one dialog and can trigger a local data wipe. It also reacts to document events by showing,
 * dismissing or updating state.
 */
package com.dornetix.cda.Activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.CollectPresenceDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.ProgressDialog2;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Helpers.AuthManager;
import com.dornetix.cda.Helpers.AutoLogoutHelper;
import com.dornetix.cda.Helpers.JitsiHelper;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callback.DocumentEventListener;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract because onStatus is left to each subclass, while document events get shared handling
 * here and onMoved does nothing.
 */
public
abstract
class CdaBaseActivity extends AppCompatActivity implements
    StatusListener,
    DocumentEventListener
{
    /**
     * The single lock dialog currently shown, or null; each path that shows a new one or leaves
     * the screen dismisses it first.
     */
    private GenericDialog lockDialog;
    public Menu optionsMenu;
    protected App app;
    /**
     * Set to true by showDeviceDisabled and never reset in this class.
     */
    public boolean deviceNotEnabled = false;
    /**
     * Returned by getCurrentFragment; nothing in this class assigns it, so it stays null unless a
     * subclass sets it.
     */
    protected Fragment currentFragment;
    /**
     * Taken from the App main handler in onCreate, so it is null before onCreate runs.
     */
    protected Handler handler;
    private Dialog loadingDialog;
    /**
     * Shared by showProgressDialog, both dismiss runnables and onPause; a null value means no
     * progress dialog is on screen, and onCreate reattaches a surviving instance after recreation.
     */
    protected ProgressDialog2 progressDialog;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public void showLoadingDialog(String message)
    {
        // Only one loading dialog exists at a time. A call while one is showing is ignored,
        // including its message, until dismissLoadingDialog clears the field.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);

            // A blank or null message keeps whatever text the layout defines.
            if (!StringUtils.isBlank(message)) {
                TextView tvMessage = loadingDialog.findViewById(R.id.tvDialogLoadingMessage);
                tvMessage.setText(message);
            }

            loadingDialog.show();
        }
    }

    private void showProgressDialog(String message) {
        // Like the loading dialog, a second call is ignored while progressDialog is non-null.
        if (progressDialog == null) {
            progressDialog = ProgressDialog2.createInstance();
            progressDialog.setLoadingText(message);
            progressDialog.show(getSupportFragmentManager(), ProgressDialog2.class.getSimpleName());
        }
    }

    private void showPresenceDialog(String old_name, String new_name) {
        CollectPresenceDialog.newInstance(1, old_name, new_name)
                .show(getSupportFragmentManager(), "presence_collect");
    }

    private void dismissLoadingDialog() {
        // Clearing the field lets the next showLoadingDialog build a fresh dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void updateOrientation() {
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        // Lock the screen to the orientation the device is currently held in,
        // taking into account whether the natural orientation is portrait or landscape.
        int screenOrientation = 1; // assume portrait
        Configuration config = getResources().getConfiguration();
        int orientation = config.orientation;

        // In the first two branches the configuration agrees with a naturally portrait device.
        // Rotation 180 in portrait maps to 9, which is
        // ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, and 1 is plain portrait.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0) {
                screenOrientation = 1;
            } else if (rotation == Surface.ROTATION_180) {
                screenOrientation = 9;
            }
        } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 0 is SCREEN_ORIENTATION_LANDSCAPE and 8 is SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            if (rotation == Surface.ROTATION_90) {
                screenOrientation = 0;
            } else if (rotation == Surface.ROTATION_270) {
                screenOrientation = 8;
            }
        } else {
            // This branch handles a mismatch between rotation and orientation, which means a
            // naturally landscape device. The mapping is shifted, so rotation 90 reports reverse
            // portrait (9) and rotation 270 reports portrait (1).
            if (rotation == Surface.ROTATION_0) {
                screenOrientation = 0;
            } else if (rotation == Surface.ROTATION_90) {
                screenOrientation = 9;
            } else if (rotation == Surface.ROTATION_180) {
                screenOrientation = 8;
            } else if (rotation == Surface.ROTATION_270) {
                screenOrientation = 1;
            }
        }

        // This fixes the orientation until unlockOrientation hands control back to the sensor.
        setRequestedOrientation(screenOrientation);
    }

    /**
     * Request permission. In case we have already granted that permission, this
     * methods returns true to the caller
     * @param permission The permission we have to ask to current activity
     * @param RequestCode Code used to identify operation
     * @return true if permission id already granted, false if request to
     * operating system has been sent
     */
    @TargetApi(23)
    public boolean ensurePermission(String permission, int RequestCode)
    {
        boolean bCheck = true;
        // Below API 23 permissions are granted at install, so the method returns true without
        // asking. Otherwise the grant result arrives later through onRequestPermissionsResult with
        // the same RequestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int available = ContextCompat.checkSelfPermission(this, permission);
            if (available != PackageManager.PERMISSION_GRANTED) {
                bCheck = false;
                ActivityCompat.requestPermissions(this,
                                                  new String[]{permission},
                                                  RequestCode);
            }
        }
        return bCheck;
    }

    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Replaces the content with the given fragment. Every screen except the home screen
     * is added to the back stack.
     * @param fragment fragment to show
     * @param screenName name of the screen, also used as back stack name
     */
    public void showFragment(Fragment fragment, String screenName) {
        // If the current screen is the same ignore command
        if (screenName != null && app.state.currentScreen.equals(screenName)) {
            return;
        }

        // Update screen name
        if (screenName != null) {
            app.state.currentScreen = screenName;
        }

        // The menu is rebuilt before the swap so options can follow the new screen.
        invalidateOptionsMenu();
        // Removing the previous listener keeps exactly one registered; each call replaces it with
        // one that logs using the new screen name as tag.
        if (backStackListener != null) {
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = () -> Log.i(screenName, "onBackStateChange");
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // A null screenName also takes the no-back-stack branch, and currentScreen keeps its old
        // value. For example, showFragment(f, "SETTINGS") adds a back stack entry named SETTINGS,
        // while "HOME" or null replaces the container without one.
        if (screenName != null && !screenName.equals("HOME")) {
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.pspdfkit.R.id.container, fragment);
            fragmentTransaction.addToBackStack(screenName);
            fragmentTransaction.commit();
        } else {
            // Home screen is not added to the back stack
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.pspdfkit.R.id.container, fragment);
            fragmentTransaction.commit();
        }
    }

    public void showGenericError(String errorText) {
        // Null or empty text falls back to the generic error message.
        if (errorText == null || errorText.isEmpty()) {
            errorText = getString(R.string.message_generic_error);
        }
        GenericDialog errorDialog =
                GenericDialog.newInstance(0,
                                          getString(R.string.title_generic_error),
                                          errorText,
                                          null,
                                          getString(R.string.label_OK),
                                          null,
                                          null,
                                          null,
                                          null,
                                          true);
        errorDialog.show(getSupportFragmentManager(), "genericError");
    }

    public void showNotAuthorizedError(String errorText) {
        GenericDialog errorDialog =
                GenericDialog.newInstance(0,
                                          getString(R.string.title_not_authorized),
                                          errorText,
                                          null,
                                          getString(R.string.label_OK),
                                          null,
                                          null,
                                          null,
                                          null,
                                          true);
        // Both this dialog and the warning use the tag "offlineMode".
        errorDialog.show(getSupportFragmentManager(), "offlineMode");
    }

    public void showWarning(String warningText) {
        GenericDialog errorDialog =
                GenericDialog.newInstance(0,
                                          getString(R.string.title_warning),
                                          warningText,
                                          null,
                                          getString(R.string.label_OK),
                                          null,
                                          null,
                                          null,
                                          null,
                                          true);
        errorDialog.show(getSupportFragmentManager(), "offlineMode");
    }

    public void handleErrorResponse(final String response) {
        try {
            int errorCode;
            boolean knownError = false;
            String errorMessage = getString(R.string.message_generic_error);

            // The payload must be a JSON object with an ERRORS array. Anything else, including an
            // error entry without an integer error_code, throws to the outer catch, which shows
            // the generic message.
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("ERRORS");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject singleError = jsonArray.getJSONObject(i);

                // The force action is processed in its own try block, so a failure while wiping
                // data is only logged and the error_code of the same entry is still examined.
                try {
                    String forceAction = "";
                    if (singleError.has("FORCE_ACTION")) {
                        forceAction = singleError.getString("FORCE_ACTION");
                    }

                    switch (forceAction) {
                        // Any FORCE_ACTION value other than DELETE_DEVICE, including the empty
                        // default, does nothing here.
                        case "DELETE_DEVICE":
                            // Delete current server data
                            if (app != null) {
                                // The database is opened if needed so that deleteAllTableContent
                                // runs on an open source, and it is closed afterwards.
                                if (app.state.dataSource != null) {
                                    if (!app.state.dataSource.isOpen()) {
                                        app.state.dataSource.open();
                                    }
                                    app.state.dataSource.deleteAllTableContent();
                                    app.state.dataSource.close();
                                }

                                String tempList = FileUtils.readFileContent(getApplicationContext(), "serverInfoList.txt");
                                // A non-empty serverInfoList.txt leads to removing only the
                                // current server's user, keyed by serverInfo.guid. It goes through
                                // the encrypted offline store when a keystore key exists, and
                                // otherwise deletes that user's database and files directly.
                                if (tempList != null && !tempList.isEmpty()) {
                                    SecretKey secretKey = KeystoreHelper.getLocalSecretKey(getApplicationContext());
                                    if (secretKey != null) {
                                        OfflineLoginManager offlineLoginManager =
                                                new OfflineLoginManager(secretKey, KeystoreHelper.getCipherIv(getApplicationContext()));
                                        offlineLoginManager.deleteOfflineUser(getApplicationContext(), app.state.serverInfo.guid);
                                    } else {
                                        LocalFileManager.deleteUserDatabase(getApplicationContext(), app.state.serverInfo.guid);
                                        LocalFileManager.deleteUserFiles(getApplicationContext(), app.state.serverInfo.guid);
                                    }
                                } else {
                                    // Delete any previous context data
                                    try {
                                        SecretKey secretKey = KeystoreHelper.getLocalSecretKey(getApplicationContext());
                                        if (secretKey != null) {
                                            OfflineLoginManager offlineLoginManager =
                                                    new OfflineLoginManager(secretKey, KeystoreHelper.getCipherIv(getApplicationContext()));
                                            offlineLoginManager.deleteAllDatabases(getApplicationContext());
                                        } else {
                                            LocalFileManager.deleteAllStorage(getApplicationContext());
                                        }
                                    } finally {
                                        SharedPreferences
                                            sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        SharedPreferences.Editor ed = sp.edit();
                                        ed.clear().apply();

                                        // Ask for app uninstall
                                        Uri packageUri = Uri.parse("package:com.dornetix.cda");
                                        Intent uninstallIntent =
                                                new Intent(Intent.ACTION_DELETE, packageUri);
                                        startActivity(uninstallIntent);
                                    }
                                }

                                // Clear server info
                                app.state.isGuest = false;
                                app.state.localData = null;
                            } else {
                                // Without an App instance there is no state to clean, so the
                                // process is terminated instead.
                                System.exit(0);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CDALOG", "Error response not processed:" + e.getMessage());
                }

                // Every entry starts as known. The cases that reset knownError to false keep their
                // message but let the loop continue, so a later entry can overwrite it. For
                // example, ERRORS [{error_code:7},{error_code:999}] ends with the locked-out
                // message, because 999 hits default and leaves errorMessage unchanged.
                errorCode = singleError.getInt("error_code");
                knownError = true;
                // Some messages are kept while the remaining errors are still examined
                switch (errorCode) {
                    case 0:
                    case 1:
                        // Special case: token expired
                        if (app.state.principal != null && !StringUtils.isBlank(app.state.principal.accessToken)) {
                            TokenExpiredDialog.getInstance().show(getSupportFragmentManager(), "token_expired");
                            return;
                        }

                        errorMessage = getString(R.string.error_message_username_not_found);
                        break;

                    case 5:
                        errorMessage = getString(R.string.user_not_enabled);
                        break;

                    case 22:
                        errorMessage = getString(R.string.error_message_password_not_compliant);
                        knownError = false;
                        break;

                    case 7:
                        errorMessage = getString(R.string.error_message_user_locked_out);
                        knownError = false;
                        break;

                    case 10:
                        errorMessage = getString(R.string.error_message_device_not_enabled);
                        break;

                    case 11:
                        errorMessage = getString(R.string.error_message_ap_not_enabled);
                        break;

                    case 8:
                        errorMessage = getString(R.string.error_user_cannot_access_with_android);
                        knownError = false;
                        break;

                    case 54:
                        errorMessage = getString(R.string.error_message_two_step_code_empty);
                        break;

                    case 55:
                        errorMessage = getString(R.string.error_message_two_step_code_expired);
                        break;

                    case 56:
                        errorMessage = getString(R.string.error_message_two_step_code_wrong);
                        break;

                    case 670:
                        errorMessage = getString(R.string.error_message_cannot_apply_watermark);
                        break;

                    case 701:
                    case 702:
                    case 710:
                        // Codes 701, 702 and 710 are only logged, and the method returns without
                        // any dialog.
                        Log.d("CDALOG", "Error " + errorCode + " while sending audio chunk");
                        return;

                    case 42:
                        errorMessage = getString(R.string.error_message_user_cannot_access_file);
                        break;

                    case 46:
                        errorMessage = getString(R.string.error_message_meeting_locked);
                        knownError = false;
                        break;

                    case 59:
                        errorMessage = getString(R.string.error_message_cannot_retrive_content_remote);
                        break;

                    case 58:
                        errorMessage = getString(R.string.error_message_cannot_retrive_content_database);
                        break;

                    default:
                        knownError = false;
                        break;
                }

                // The first known code stops the scan. For example,
                // [{error_code:5},{error_code:7}] shows the user-not-enabled message.
                if (knownError) {
                    break;
                }
            }

            // An empty ERRORS array skips the loop and shows the generic error message.
            GenericDialog errorDialog =
                    GenericDialog.newInstance(0,
                                              getString(R.string.title_generic_error),
                                              errorMessage,
                                              null,
                                              getString(R.string.label_OK),
                                              null,
                                              null,
                                              null,
                                              null,
                                              true);
            errorDialog.show(getSupportFragmentManager(), "genericError");

        } catch (Exception e) {
            Log.e("CDALOG", "Error parsing error response");
            // The dialog is skipped once the activity is destroyed, because the fragment manager
            // of a destroyed activity cannot show it.
            if (!isDestroyed()) {
                GenericDialog errorDialog =
                    GenericDialog.newInstance(0,
                                              getString(R.string.title_generic_error),
                                              getString(R.string.message_generic_error),
                                              null,
                                              getString(R.string.label_OK),
                                              null,
                                              null,
                                              null,
                                              null,
                                              true);
                errorDialog.show(getSupportFragmentManager(), "genericError");
            }
        }
    }

    public Runnable createLoadingTask(final String _message) {
        // Returns a Runnable rather than showing at once, so callers can post it to a handler,
        // typically the main one.
        return (() -> showLoadingDialog(_message));
    }

    public void runServerTask(String _action, String _data, SyncCallback _callback) {
        // StoreTask runs on the shared thread-pool executor, so several server tasks can run in
        // parallel. The parameters are passed in the order action, App, data.
        new StoreTask(_callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                   _action,
                                                   app,
                                                   _data);
    }

    public Runnable createProgressTask(String _message) {
        return () -> showProgressDialog(_message);
    }

    public Runnable dismissProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                // A dialog at or below 100 is first driven to completion, so the user sees it
                // finish before it closes.
                if (progressDialog.getProgress() <= 100) {
                    progressDialog.completeProgress();
                }
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * Unlike dismissProgressTask, this closes the progress dialog without completing it first.
     */
    public Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onOpened(String message) {
        try {
            LayoutInflater inflater = getLayoutInflater();
            // Get the ViewGroup ("toast_info_root") through activity level method element id
            ViewGroup container = (ViewGroup) findViewById(R.id.toast_info_root);
            // With a non-null container, inflate attaches the layout and returns the container;
            // with a null one it returns the inflated view. tvInfoMessage is found in either case.
            View layout = inflater.inflate(R.layout.toast_info_bar, container);

            TextView tvInfoMessage = (TextView) layout.findViewById(R.id.tvInfoMessage);
            tvInfoMessage.setText(message);

            // Currently display the toast at top of the screen.
            Toast toast = new Toast(this);
            // FILL_HORIZONTAL together with TOP makes the custom toast span the width at the top
            // of the screen.
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.e("CDALOG", "Error showing info bar");
        }
    }

    @Override
    public void onClosed(String message) {
        // A close event only removes the lock dialog that onDeleted shows.
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }
    }

    @Override
    public void onRenamed(String old_name, String new_name) {
        showPresenceDialog(old_name, new_name);
    }

    @Override
    public void onDeleted(String message) {
        // Any previous lock dialog is dismissed first, so at most one is ever tracked.
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }
        // The message only decides whether the dialog appears, and the text appends
        // app.state.searchFilter. The dialog is created with false as its last argument and has no
        // button labels, unlike the error dialogs, so it stays until onClosed, onDeleted or
        // onPause dismisses it.
        if (message != null && !message.isEmpty()) {
            lockDialog = GenericDialog.newInstance(0,
                                                   getString(R.string.label_warning),
                                                   getString(R.string.message_locked_by) +
                                                           app.state.searchFilter,
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   false);
            lockDialog.show(getSupportFragmentManager(), "lock");
        }
    }
    @Override
    public void onSaved(String message) {
        // The event message is used as the meeting id. An unknown id does nothing, and a found
        // meeting is flagged needUpdate and written back.
        Meeting item = MeetingDataSource.getMeetingById(message);
        if (null != item) {
            item.needUpdate = true;
            MeetingDataSource.updateMeeting(item);
        }
    }

    public void hideKeyboard(View view)
    {
        InputMethodManager imm =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // The keyboard is hidden using the decor view's window token, so the view passed in
            // does not change which window is targeted.
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    protected boolean hasPermission (String permission) {
        // Unlike ensurePermission, this only checks and never asks the system.
        return (Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks whether the error payload asks to delete the device.
    */
    public boolean isForceDeleteDevice(String errorPayload) {
        boolean bRet = false;
        try {
            // Only the first ERRORS entry is read. If it has a FORCE_ACTION other than
            // DELETE_DEVICE, the result is false and DATA is never consulted.
            JSONObject jsonResponse = new JSONObject(errorPayload);
            JSONObject errJson = jsonResponse.getJSONArray("ERRORS").getJSONObject(0);
            String forceAction = errJson.getString("FORCE_ACTION");
            if (forceAction.equals("DELETE_DEVICE")) {
                bRet = true;
            }
        } catch (Exception ignored) {
            // Fall back to the action carried inside DATA
            try {
                JSONObject jsonResponse = new JSONObject(errorPayload);
                JSONObject jsonObject = jsonResponse.getJSONObject("DATA");
                String forceAction = jsonObject.getString("FORCE_ACTION");
                if (forceAction.equals("DELETE_DEVICE")) {
                    bRet = true;
                }
            } catch (Exception dataError) {}
        }

        return bRet;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Application shared data
        if (app == null) {
            app = App.getInstance();
        }
        handler = app.getMainHandler();

        if (getSupportFragmentManager() != null) {
            // After a configuration change the fragment manager restores a visible
            // ProgressDialog2. Reattaching it keeps the dismiss tasks and onPause able to close
            // it.
            if (getSupportFragmentManager().findFragmentByTag(
                    ProgressDialog2.TAG) != null) {
                progressDialog = (ProgressDialog2) getSupportFragmentManager()
                        .findFragmentByTag(ProgressDialog2.TAG);
            }
        }

        // Prevent screenshots and screen recording
        try {
            // FLAG_SECURE keeps the window out of screenshots, recordings and non-secure displays.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                      WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e("CDALOG", "Error setting flasg secure:" + e.getMessage());
        }

        // Update language
        try {
            if (LocaleManager.language != null && !LocaleManager.language.isEmpty()) {
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                // The language code is lowercased before it builds the Locale, and a null or empty
                // language leaves the configuration untouched.
                Locale locale = new Locale(LocaleManager.language.toLowerCase());
                conf.locale = locale;
                res.updateConfiguration(conf, dm);
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error setting requested language");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        // Dialogs are dropped on pause because their fields are cleared here and later show calls
        // would otherwise be ignored.
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // This lifts the touch block that onResume sets while a sync is pending.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The pause time is stored on the App for the session checks made on resume.
        app.lastPausedTime = new Date();

        // These two services are stopped on every pause. onResume starts the user-status service
        // again, and the token service only while an access token exists.
        ServiceManager.getInstance().stopService(this, ServiceManager.ServiceType.SHARE_SERVER_SERVICE);
        ServiceManager.getInstance().stopService(this, ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE);

        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        // On an expired session, local files and the secure store are cleared, any conference and
        // share socket are ended, and state is reset. The login screen then opens with CLEAR_TOP,
        // and the early return skips all later resume steps.
        if (app.isSessionExpired()) {
            LocalFileManager.clearTempDir();
            LocalFileManager.clear();

            app.secureStore = null;

            JitsiHelper.getInstance().endConference(this);
            if (app.state.shareSocket != null) {
                app.state.shareSocket.cancelConnection();
            }

            // Clear server info
            app.state.isGuest = false;
            app.state.localData = null;
            app.state.resetState();

            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return;
        }

        // Session auto logout control
        AutoLogoutHelper.scheduleAutoLogout(app);

        app.setCurrentActivity(this);

        // While a sync is pending the window ignores touches unless showHidden is set.
        if (app.state.syncPending) {
            if (!app.state.showHidden) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
        else {
            // With no sync pending, a favorites-only view outside a search re-shows the lock
            // dialog through onDeleted, passing searchFilter as its message.
            if (app.state.isFavoritesOnly && !app.state.isSearchActive) {
                onDeleted(app.state.searchFilter);
            }
        }

        if (app.state.isLocked) {
            // The flag is cleared before the dialog is shown, so the forced-logout dialog appears
            // only once per lock. Its "FORCELOGOUT:LOGOUT" argument is handed to the dialog.
            app.state.isLocked = false;
            GenericDialog.newInstance(1,
                                                    getString(R.string.title_logout),
                                                    getString(R.string.message_forced_logout),
                                                    null,
                                                    getString(R.string.label_OK),
                                                    null,
                                                    null,
                                                    "FORCELOGOUT:LOGOUT",
                                                    null,
                                                    false).show(getSupportFragmentManager(),
                                                                "noCap");
        }

        // Principal logo
        if (ThemeStorage.hasContentFile(3)) {
            try {
                Drawable logo =
                        Drawable.createFromPath(ThemeStorage.getContentPath(3));
                android.app.ActionBar actionBar = getActionBar();

                if (logo != null && actionBar != null) {
                    actionBar.setLogo(logo);
                    actionBar.setDisplayUseLogoEnabled(true);
                } else {
                    Log.d("CDALOG", "logo or action bar don't exist");
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Failed to set application bar logo");
            }
        }

        // Skip services in case user is a guest or is in auth activities
        if (!app.state.isGuest &&
            !getClass().getSimpleName().equals(LoginActivity.class.getSimpleName()) &&
            !getClass().getSimpleName().equals(ServerSelectionActivity.class.getSimpleName())) {
            // Start a service to exactly know presence of user.
            ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE);
            // If we have an auth token, token refresh service automatically starts
            if (app.state.principal != null && !StringUtils.isBlank(app.state.principal.accessToken)) {
                ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.TOKEN_SERVICE);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Called by the platform for each touch, key or trackball event on this activity, which
        // keeps an active user from being logged out.
        AutoLogoutHelper.scheduleAutoLogout(app);
    }

    public void initEncryptionKey() {
        boolean isFatalError = false;
        // Short-circuit evaluation creates keys only when the alias is absent. isFatalError is
        // true only if both the lookup and the creation fail.
        if(KeystoreHelper.hasKeystoreEntry("CDA_App_Alias") ||
           KeystoreHelper.createKeys(getApplicationContext(),
                                     "CDA_App_Alias")) {
            isFatalError = false;
        } else {
            isFatalError = true;
            showGenericError(getString(R.string
                                               .cannot_initialize_device_for_offline_mode));
            Log.e("CDALOG", "ERROR KEY NOT CREATED!");
        }

        // secureStore is built once and kept until onResume clears it on session expiry. If the
        // key cannot be read, it stays null and an error dialog is shown.
        if(isFatalError == false && app.secureStore == null ) {
            SecretKey skey = KeystoreHelper.getLocalSecretKey(getApplicationContext());
            if(skey != null) {
                app.secureStore = new OfflineLoginManager(skey,
                                                          KeystoreHelper.getCipherIv(
                                                                  getApplicationContext()));
            } else {
                showGenericError(getString(R.string
                                                   .cannot_initialize_device_for_offline_mode));
                Log.e("CDALOG", "ERROR CANNOT ACCESS KEY!");
            }
        }
    }

    /**
     * This method encapsulate login process.
     * @param userId Cda user login id
     * @param password User password
     * @param deviceUnlock true in case we are unlocking user account, otherwise false
     */
    public boolean loginUser(String userId, String password, boolean deviceUnlock) {
        // This returns whatever RequestManager.handleResponse returns for the given credentials.
        return RequestManager.getInstance().handleResponse(userId, password, deviceUnlock);
    }

    /**
     * Bound when the activity is constructed, so showDeviceDisabled can run clearSessionData on a
     * separate thread.
     */
    public Runnable logoutTask = this::clearSessionData;

    protected void clearSessionData() {
        if (app.state.principal != null) {
            // When needsRemoteLogout is set, non-guests log out through AuthManager and the flag
            // is reset for guests too. Otherwise a non-guest with a non-blank token gets a
            // userLogout request.
            if (app.state.needsRemoteLogout) {
                if (!app.state.isGuest) {
                    AuthManager.getInstance().logout(this);
                }
                app.state.needsRemoteLogout = false;
            } else {
                // Guests and sessions without an access token skip the remote logout
                if (!app.state.isGuest) {
                    if (!StringUtils.isBlank(app.state.principal.accessToken)) {
                        RequestManager.getInstance().userLogout(null, app.state.principal.userName);
                    }
                }
            }
        }

        // Local databases are wiped through the encrypted store when a key exists, and all storage
        // directly when it does not. This mirrors the wipe in handleErrorResponse.
        SecretKey skey = KeystoreHelper.getLocalSecretKey(getApplicationContext());
        if (skey != null) {
            OfflineLoginManager loginManager =
                new OfflineLoginManager(skey, KeystoreHelper.getCipherIv(getApplicationContext()));
            loginManager.deleteAllDatabases(getApplicationContext());
        } else {
            LocalFileManager.deleteAllStorage(getApplicationContext());
        }

        // Delete client session configurations
        SharedPreferences
                sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // clear().apply() writes asynchronously, so the preferences may still be on disk briefly
        // after this method returns.
        SharedPreferences.Editor ed = sp.edit();
        ed.clear().apply();
    }

    /**
     * Services stop first, then the wipe runs on a new thread so the UI is not blocked. The error
     * dialog is shown at once without waiting for that thread.
     */
    public void showDeviceDisabled() {
        // Stop any service that is already running
        ServiceManager.getInstance().stopAllServices(this);

        // Clean any app data
        new Thread(logoutTask).start();

        // Update this flag
        deviceNotEnabled = true;

        // Show the error dialog
        GenericDialog errorDialog =
                GenericDialog.newInstance(0,
                                          getString(R.string.title_generic_error),
                                          getString(R.string.error_message_device_not_enabled),
                                          null, getString(R.string.label_OK),
                                          null, null, null,
                                          null, true);

        errorDialog.show(getSupportFragmentManager(), "genericError");
    }

    public Runnable createDismissLoadingTask() {
        // Like createLoadingTask, this returns a Runnable to be posted rather than acting at once.
        return () -> dismissLoadingDialog();
    }

    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The platform dimension status_bar_height is looked up by name. A resource id of 0 means
        // it was not found, and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isSdkAtLeast(int sdk) {
        // Returns true when the running API level is equal to or greater than sdk.
        return (Build.VERSION.SDK_INT >= sdk );
    }

    @Override
    public abstract void onStatus(int status, String message);

    /**
     * Move events are accepted and ignored unless a subclass overrides this.
     */
    @Override
    public void onMoved(String documentId, String data) {}
}
