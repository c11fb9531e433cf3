/*
 * Drives a password-recovery screen that checks the username and new password, looks up the user's
 * principal id on the server, and then either opens a two-step code dialog or sends the password
 * change, returning to login once the server replies. The lookup can start when the username field
 * loses focus or when the user submits, and principalLookupRequested records whether submit
 * started it, so parseRecoveryResponse continues the flow only in that case. Server replies arrive
 * through the SyncCallback methods: onTaskStart clears recoveryError, onError sets it, and
 * onProgress dispatches on the command name. A deep link can set the server address and requestId
 * in onCreate before any request is made.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.TwoStepCodeDialog;
import com.dornetix.cda.Helpers.PasswordPolicy;
import com.dornetix.cda.Helpers.PermissionMessages;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.UrlUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.Date;

import org.json.JSONObject;

public class PasswordRecoveryActivity extends CdaBaseActivity implements View.OnClickListener, View.OnFocusChangeListener, DialogInterface.OnDismissListener, SyncCallback {

    /**
     * Shared application state read and written here: serverInfo, loginMessage and passwordPolicy.
     */
    private App app3;

    private TextInputLayout usernameLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;

    private String username;
    private String newPassword;
    /**
     * Set only by parseRecoveryResponse, and stays null until a lookup succeeds, so the first
     * submit starts a lookup instead of sending the change.
     */
    private String principalId;
    /**
     * Filled only from the deep link's RequestID parameter; without a deep link it stays null but
     * is still passed to changePasswordAfterRecovery.
     */
    private String requestId;
    private boolean useTwoStepCode;
    private boolean recoveryError = false;
    /**
     * Stops focus-out from starting a second lookup while one is pending; onProgress clears it
     * when the GetPrincipalIDByUsername reply arrives.
     */
    private boolean lookupInProgress = false;
    private boolean principalLookupRequested = false; // true quando il submit ha avviato il lookup, false quando è il focus-out

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        initEncryptionKey();
        app3 = (App) getApplication();

        // Gestione Deep Link
        Intent intent = getIntent();
        // A deep-link value such as "my host\app" becomes "my host/app" and then "myhost/app"
        // before normalizeUrl adds or adjusts the protocol.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String serverValue = data.getQueryParameter("Server");
                requestId = data.getQueryParameter("RequestID");

                ServerInfo serverFromDl = new ServerInfo();
                serverFromDl.label = "Server_temp";
                if (serverValue != null) {
                    serverValue = serverValue.replace("\\", "/");
                    serverValue = serverValue.replace(" ", "");
                }
                // A link without a Server parameter still replaces the current server, with an
                // empty address passed to normalizeUrl.
                serverFromDl.serverAddress = serverValue != null ? serverValue : "";

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String serverProtocol = getString(R.string.server_protocol_no_selection_value);
                if (preferences != null) {
                    // Uses the stored protocol choice, falling back to the no-selection resource
                    // value when none is saved.
                    serverProtocol = preferences.getString("key_server_protocol_selection", getString(R.string.server_protocol_no_selection_value));
                }
                serverFromDl.serverAddress = UrlUtils.normalizeUrl(serverFromDl.serverAddress, serverProtocol);

                // Every later request from this screen uses this server in place of the one
                // already held by the app.
                app3.state.serverInfo = serverFromDl;
            }
        }

        usernameLayout = (TextInputLayout) findViewById(R.id.etPRUsername);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.etPRNewPassword);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.etPRConfirmPassword);

        // Only the username field gets a focus listener, so leaving it is what triggers a lookup
        // before submit.
        usernameLayout.getEditText().setOnFocusChangeListener(this);

        ((TextView) findViewById(R.id.bAnnullaCambioPassword)).setOnClickListener(this);
        ((TextView) findViewById(R.id.bConfermaCambioPassword)).setOnClickListener(this);

        try {
            String appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvAppVersion)).setText(getString(R.string.app_version, appVersionName));
        } catch (Exception e) {
            // Failing to read the version is only logged and does not affect the recovery flow.
            Log.e("CDALOG", "Error writing version number");
        }
    }

    private void requestPrincipalId() {
        // Without phone-state permission, the lookup is deferred: onRequestPermissionsResult calls
        // this method again with request code 2 once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        } else {
            if (RequestManager.getInstance().isNetworkAvailable()) {
                app3.clearSession();
                lookupInProgress = true;
                // The lookup sends the trimmed text, while onClick stores the untrimmed text in
                // username for the change request.
                String currentUsername = usernameLayout.getEditText().getText().toString().trim();
                RequestManager.getInstance().getPrincipalIdByUsername(this, currentUsername);
            } else {
                showOfflineDialog();
            }
        }
    }

    private void parseRecoveryResponse(String response) {
        // The dialog is dismissed and orientation unlocked before parsing, so the screen is
        // released even when the JSON is malformed.
        RequestManager.getInstance().dismissLoadingDialog();
        unlockOrientation();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject dataObj = jsonObject.getJSONObject("DATA");

            // A reply without DATA or PID throws into the outer catch; the optional usetwoStepCode
            // and ExpirationDate fields default to false and null.
            principalId = dataObj.getString("PID");

            try {
                useTwoStepCode = dataObj.getBoolean("usetwoStepCode");
            } catch (Exception e) {
                useTwoStepCode = false;
            }

            Date expirationDate;
            try {
                expirationDate = DateUtils.parseIsoDate(dataObj.getString("ExpirationDate"));
            } catch (Exception e) {
                expirationDate = null;
            }

            if (isExpired(expirationDate)) {
                // Marks the device as not enabled, so onDismiss finishes the activity and exits
                // when a dialog owned by this activity closes.
                deviceNotEnabled = true;
                showGenericError(getString(R.string.user_expired));
            } else if (principalLookupRequested) {
                principalLookupRequested = false;
                if (useTwoStepCode) {
                    showTwoStepCodeDialog();
                } else {
                    submitPasswordChange();
                }
            }

        } catch (Exception e) {
            Log.d("CDALOG", "ERROR: " + e.getMessage());
            // Parse failures are reported only for lookups started by submit; a failed focus-out
            // lookup is just logged.
            if (principalLookupRequested) {
                principalLookupRequested = false;
                handleErrorResponse(response);
            }
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean isExpired(Date expirationDate) {
        // A null date means no expiry, so a missing or unparseable ExpirationDate never blocks
        // recovery.
        return expirationDate != null && expirationDate.before(new Date());
    }

    private void showOfflineDialog() {
        GenericDialog.newInstance(1, getString(R.string.title_warning), getString(R.string.message_errors_lost_connection), null, getString(R.string.label_OK), null, null, "offline_dialog", null, true).show(getSupportFragmentManager(), "offlineMode");
    }

    public void submitPasswordChange() {
        if (RequestManager.getInstance().isNetworkAvailable()) {
            // Sends the deep-link requestId, the typed credentials and loginMessage, which the
            // TWOSTEPCODEOK branch checks before calling here.
            RequestManager.getInstance().changePasswordAfterRecovery(this, requestId, username, newPassword, app3.state.loginMessage);
        } else {
            showOfflineDialog();
        }
    }

    public void showTwoStepCodeDialog() {
        TwoStepCodeDialog.newInstance(1).show(getSupportFragmentManager(), "twoStepCode");
    }

    @Override
    public void onStatus(int type, String message) {
        try {
            // Expects messages shaped like "TWOSTEPCODEOK:x"; a message with no colon makes
            // parts[1] throw, and the exception is caught and logged below.
            String[] parts = message.split(":");
            String commandCode = parts[0];
            String commandString = parts[1];

            if (type == 1) {
                if (commandCode != null && commandString != null) {
                    switch (commandCode) {
                        case "TWOSTEPCODEOK":
                            // An empty two-step code shows a toast and sends nothing, leaving the
                            // user to try again.
                            if (!StringUtils.isValid(app3.state.loginMessage)) {
                                Toast.makeText(this, getString(R.string.error_message_two_step_code_empty), Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                submitPasswordChange();
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    @Override
    public void onTaskStart() {
        updateOrientation();
        // Each request starts with the error flag cleared; onError may set it before the matching
        // onProgress.
        recoveryError = false;
    }

    @Override
    public void onProgress(String param, String command) {
        Log.e("CDALOG", command + " response:" + param);

        // Lookup replies skip the loginUser check, while every other command must pass it, or the
        // error is shown and the command switch is skipped.
        if (command.equals("GetPrincipalIDByUsername")) {
            lookupInProgress = false;
        } else if (!loginUser(param, command, recoveryError)) {
            handleErrorResponse(param);
            unlockOrientation();
            return;
        }

        switch (command) {
            case "GetPrincipalIDByUsername":
                // A forced device delete is checked before the reply is parsed, so
                // parseRecoveryResponse never runs in that case.
                if (isForceDeleteDevice(param)) {
                    showDeviceDisabled();
                } else {
                    parseRecoveryResponse(param);
                }
                break;

            case "ChangePasswordAfterRecovery":
                // A successful change leaves this screen for login and finishes it.
                goToLogin();
                break;
            default:
                Log.e("CDALOG", "Command not recognized: " + command);
                break;
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onError(Exception e) {
        // Only records the failure; the flag reaches loginUser on the next onProgress call.
        recoveryError = true;
        Log.d("CDALOG", "ERROR: " + e.getMessage());
    }

    @Override
    public void onClick(View v) {
        // Checks run in order: username, new password, confirmation, match, then policy. The first
        // failure sets an error and returns, and each passed check clears its own field error.
        switch (v.getId()) {
            case R.id.bAnnullaCambioPassword:
                goToLogin();
                break;
            case R.id.bConfermaCambioPassword:
                username = usernameLayout.getEditText().getText().toString();
                if (username.isEmpty()) {
                    usernameLayout.setError(getString(R.string.error_username_required));
                    return;
                } else {
                    usernameLayout.setError(null);
                }

                newPassword = newPasswordLayout.getEditText().getText().toString();
                if (newPassword.isEmpty()) {
                    newPasswordLayout.setError(getString(R.string.error_field_required));
                    return;
                } else {
                    newPasswordLayout.setError(null);
                }

                String confirmPassword = confirmPasswordLayout.getEditText().getText().toString();
                if (confirmPassword.isEmpty()) {
                    confirmPasswordLayout.setError(getString(R.string.error_field_required));
                    return;
                } else {
                    confirmPasswordLayout.setError(null);
                }

                if (!newPassword.equals(confirmPassword)) {
                    confirmPasswordLayout.setError(getString(R.string.error_message_password_differs));
                    return;
                } else {
                    confirmPasswordLayout.setError(null);
                }

                // With no policy loaded, any non-empty matching password is accepted.
                PasswordPolicy policy = app3.state.passwordPolicy;
                if (policy != null) {
                    int errorCode = policy.validate(newPassword);
                    String ppMessage = "";
                    // Codes 1 to 6 map to messages; any other value, for example 0, leaves
                    // ppMessage empty and the password passes.
                    switch (errorCode) {
                        case 1:
                            ppMessage = getString(R.string.message_error_password_too_short);
                            break;
                        case 2:
                            ppMessage = getString(R.string.message_error_password_need_lowercase);
                            break;
                        case 3:
                            ppMessage = getString(R.string.message_error_password_need_uppercase);
                            break;
                        case 4:
                            ppMessage = getString(R.string.message_error_password_need_number);
                            break;
                        case 5:
                            ppMessage = getString(R.string.message_error_password_need_special_char);
                            break;
                        case 6:
                            ppMessage = getString(R.string.message_error_password_too_many_repetitions);
                            break;
                    }

                    if (!ppMessage.isEmpty()) {
                        newPasswordLayout.setError(ppMessage);
                        return;
                    } else {
                        newPasswordLayout.setError(null);
                    }
                }

                // After validation the flow depends on the cached lookup: no PID starts one,
                // otherwise a two-step dialog or a direct change follows.
                if (StringUtils.isBlank(principalId)) {
                    // Focus-out non ha ancora prodotto il PID: lo richiedo ora e l'azione
                    // successiva (two-step o change) partirà dal ramo sopra in parseRecoveryResponse
                    principalLookupRequested = true;
                    requestPrincipalId();
                } else if (useTwoStepCode) {
                    showTwoStepCodeDialog();
                } else {
                    submitPasswordChange();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == usernameLayout.getEditText()) {
                // Starts a lookup only when the field loses focus and no other lookup is pending.
                if (!hasFocus && !lookupInProgress) {
                    requestPrincipalId();
                }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is set by an expired user or by a denied permission; otherwise closing a dialog
        // keeps the screen open.
        if (deviceNotEnabled) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in requestPrincipalId; a denial marks the device as
            // not enabled, so closing the denied dialog exits through onDismiss.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPrincipalId();
                } else {
                    deviceNotEnabled = true;
                    PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(getSupportFragmentManager(), "denied");
                }
                break;
        }
    }
}
