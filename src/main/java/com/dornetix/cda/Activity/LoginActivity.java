/*
 * Drives the sign-in screen. It picks the server saved in preferences, looks up the typed user on
 * that server, hashes the password and sends the login. It then stores the returned user in the
 * encrypted local database and the offline store before opening MainActivity. Network replies
 * arrive in onProgress keyed by command name, and dialogs report back through onStatus as
 * "ACTION:VALUE" strings, so most steps are chained by these two dispatchers rather than by direct
 * calls. A cached offline record lets users enter without a network by password, PIN or
 * fingerprint, and shared state lives in app.state, which onCreate resets first.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.CDADataSource;
import com.dornetix.cda.DataSource.ConversationMessageDataSource;
import com.dornetix.cda.DataSource.DateFormatDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.SysConfigDataSource;
import com.dornetix.cda.DataSource.TimeZoneDataSource;
import com.dornetix.cda.Dialog.ChangePasswordDialog;
import com.dornetix.cda.Dialog.FingerprintAssociationDialog;
import com.dornetix.cda.Dialog.FingerprintRequestDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.PinDialog;
import com.dornetix.cda.Dialog.RecoverPasswordDialog;
import com.dornetix.cda.Dialog.TwoStepCodeAppDialog;
import com.dornetix.cda.Dialog.TwoStepCodeDialog;
import com.dornetix.cda.Helpers.AuthManager;
import com.dornetix.cda.Helpers.BiometricAuthHelper;
import com.dornetix.cda.Helpers.FingerprintAuthHandler;
import com.dornetix.cda.Helpers.FontApplier;
import com.dornetix.cda.Helpers.HmacSigner;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.PermissionMessages;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.SysConfigSync;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Helpers.VersionUtils;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.DateFormat;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Models.SysConfig;
import com.dornetix.cda.Models.TimeZone;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.auth.AdalAuthenticator;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.ClientMessage;
import com.dornetix.cda.callbacks.SocketTask;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CdaBaseActivity implements SyncCallback, View.OnClickListener,
		DialogInterface.OnDismissListener, View.OnFocusChangeListener {
	/**
	 * Server the screen works against. initViews rebuilds it from the saved JSON, or creates it
	 * with a fresh random GUID when none is usable, and its guid keys every offline-store lookup
	 * in this class.
	 */
	private ServerInfo 		selectedServer;
	private CDAButton loginButton;
	private CDAButton loginOfflineButton;
	private CDAButton closeButton;
	/**
	 * Servers read from serverInfoList.txt. It is null when the file is absent or can't be parsed,
	 * and the code treats that like an empty list when choosing between server creation and server
	 * selection.
	 */
	private List<ServerInfo> serverInfoList;
	private SharedPreferences preferences;
	/**
	 * Obtained in onCreate only on API levels M through O; canUseFingerprint and finishLogin read
	 * it only on those levels.
	 */
	private FingerprintManager fingerprintManager;
	/**
	 * Offline record loaded by checkFingerprints for the fingerprint path. It is separate from
	 * app.state.localData and is read back when the fingerprint dialog reports success or failure.
	 */
	private PrincipalLocalData localData;
	/**
	 * List reply currently being stored. It is handed to handleErrorResponse if storing it or
	 * opening MainActivity fails, and cleared once that step completes.
	 */
	private String pendingResponse;
	private ImageView activityBackground;

	private EditText usernameEditText;
	private EditText passwordEditText;
	private TextView passwordRecoveryTextView;
	private TextView externalAuthTextView;
	/**
	 * Set by onError and cleared by onTaskStart; onProgress passes its value to loginUser when a
	 * reply flags forced device deletion.
	 */
	private boolean errorCode = false;
	/**
	 * True while the password field shows the ten-bullet placeholder for a password recovered from
	 * the store. Any edit to the field clears it, so the typed text is used from then on.
	 */
	private boolean hasPasswordToSave = false;
	/**
	 * Stops a second user lookup from starting when the username field loses focus while one is
	 * still pending; cleared when the GetPrincipalIDByUsername reply arrives.
	 */
	private boolean performingPrincipalID = false;
	/**
	 * Username sent in the principal lookup, reused later for the change-password dialog and for
	 * the re-login after a password change.
	 */
	private String username = "";
	/**
	 * Clear password recovered from the store or restored from saved state; used in place of the
	 * field text while the placeholder is showing.
	 */
	private String password = "";
	/**
	 * Stored hash, passed to the offline password check while the placeholder is showing; the
	 * fingerprint success path fills it from the offline record.
	 */
	private String hashedPassword = "";

	/**
	 * Starts true and is switched off when hardware, lock screen or permission rule fingerprint
	 * out; it is saved across recreation so the probes in onCreate are skipped after that.
	 */
	private boolean fingerprintSupported = true;
	/**
	 * Set from the IS_LOGOUT intent extra. It suppresses the fingerprint prompt and the first
	 * automatic external sign-in after a logout.
	 */
	private boolean loggedOut = false;

	/**
	 * Makes attemptLogin redo the user lookup instead of sending the login; set when the username
	 * text changes or the field loses focus.
	 */
	private boolean haveToLogin = false;
	/**
	 * Re-sends the login once a two-step code has been entered; onStatus runs it on a new Thread.
	 */
	private final Runnable loginTask = () -> performLogin();

	/**
	 * Offers fingerprint login for the typed user when the device allows it; it runs from onResume
	 * and after the permission results with request codes 0 and 6. If the stored key still passes
	 * the biometric or older fingerprint check, the request dialog is shown. Otherwise the
	 * association is deleted, the record is marked unregistered and the user gets a warning
	 * instead of the prompt.
	 */
	private void checkFingerprints() {
		//check permissions needed for fingerprint
		ensurePermission(Manifest.permission.READ_PHONE_STATE, 235);
		ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 5);
		//if we are requesting logout should not check fingerprints

		if(fingerprintSupported && !loggedOut) {
			// On API P and up the biometric permission is tried first. Through the short-circuit,
			// USE_FINGERPRINT is checked only when that fails or the level is M to O.
			boolean fingerprintPermissionPresent =
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ensurePermission(Manifest.permission.USE_BIOMETRIC, 6)) ||
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ensurePermission(Manifest.permission.USE_FINGERPRINT, 6));
			if (!fingerprintPermissionPresent || !canUseFingerprint()) {
				return;
			}

			try {
				String username = usernameEditText.getText().toString().trim();
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// Loaded into the field so that the FINGERPRINTSUCCESS branch of onStatus can read
				// the stored hash from this same record.
				localData = app.secureStore.loadOfflineUser(getApplicationContext(), selectedServer.guid, username);
				// With ||, a record that fails the biometric check on P and up still gets a second
				// check through FingerprintAuthHandler.
				boolean keyValid = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
						BiometricAuthHelper.areFingerprintsValid(cipher, localData)) ||
						FingerprintAuthHandler.areFingerprintsValid(cipher, localData);
				if (keyValid) {
					FingerprintRequestDialog dialog = FingerprintRequestDialog.newInstance(1,
							selectedServer.label, username, selectedServer.guid, localData.pid);
					dialog.show(getSupportFragmentManager(), "fingerprintRequest");
					// Clearing the field fires the password watcher, which drops
					// hasPasswordToSave; the fingerprint success branch sets it again.
					passwordEditText.setText("");
				} else {
					// The key no longer validates. The record is therefore saved as unregistered
					// before the association is removed, so later checks see no fingerprint.
					localData.hasRegisteredFingerprint = false;
					app.secureStore.saveOfflineUser(getApplicationContext(), localData);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						BiometricAuthHelper.deleteAssociation(localData);
					} else {
						FingerprintAuthHandler.deleteAssociation(localData);
					}
					GenericDialog dialog = GenericDialog.newInstance(0, getString(R.string.title_warning),
							getString(R.string.message_invalidated_fingerprint_association),
							null, getString(R.string.label_OK), null, null, null, null, false);
					dialog.show(getSupportFragmentManager(), "warning");
				}
			} catch(Exception e) {
				Log.e("CDALOG", "Error checking fingerprints and associated key validity: " + e.getMessage());
			}
		}
	}

	/**
	 * Fallback used when the encrypted database can't be opened. It blanks the stored database
	 * password, closes any open source and asks the secure store to drop the offline record. Only
	 * if that removal succeeds is a new data source opened through openDataSource, which also
	 * starts the meetings fetch, and the file paths set up. It returns false after showing an
	 * error when the record can't be removed, which makes storeLoginData stop.
	 */
	private boolean openLocalDatabase(PrincipalLocalData localData) {
		localData.databasePwd = "";
		try {
			// A close failure is only logged, so the recreation below still runs.
			if(app.state.dataSource != null) {app.state.dataSource.close();}
		} catch (Exception e) {
			Log.e("CDALOG","Error closing database");
		}
		boolean createData = false;
		if(app.secureStore != null) {
			createData = app.secureStore.removeOfflineRecord(getApplicationContext(), localData);
		}
		if(createData) {
			createData = openDataSource(localData);

			LocalFileManager.initialize(getApplicationContext(), app.secureStore, localData);
		} else {
			showGenericError(getString(R.string.message_error_openDB));
		}
		return createData;
	}

	/**
	 * Asks each stored server whether this device is still allowed. It runs only with device
	 * identifiers loaded, a server list and a network, and each reply lands in the CheckDevice
	 * case of onProgress, where an odd RETVAL disables the device.
	 */
	private void checkServerAddresses() {
		boolean hasDeviceIdentifiers = app.loadDeviceIdentifiers();
		if(hasDeviceIdentifiers && serverInfoList != null && isOnline()) {
			for(ServerInfo si : serverInfoList) {
				RequestManager.getInstance().checkDevice(this, si.serverAddress);
			}
		}
	}

	/**
	 * Reopens ChangePasswordDialog for the looked-up username with an error message; the
	 * ChangePassword reply handling uses it for the error codes it recognises.
	 */
	private void showChangePasswordDialog(String message) {
		ChangePasswordDialog dialog = ChangePasswordDialog.newInstance(username, message);
		dialog.show(getSupportFragmentManager(), "changePassword");
	}

	/**
	 * Leaves the login screen for MainActivity once the last sync step reports in. If starting it
	 * throws, the pending reply is reported as an error instead, and orientation is unlocked
	 * either way.
	 */
	private void openMainActivity() {
		Intent intent;
		try {
			intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			Log.d("CDALOG", "ERROR: " + e.getMessage());
			handleErrorResponse(pendingResponse);
		}
		unlockOrientation();
	}

	/**
	 * Copies the server's principal into app.state.localData, the record kept for offline use, and
	 * saves it. Passwords are copied only when offline login is allowed, saving is allowed on a
	 * non-shared device, or a biometric association or fingerprint key exists. The PIN is copied
	 * only when offline login is allowed on a non-shared device with the PIN enabled and not
	 * disabled. app.state.localData must be non-null.
	 */
	private void copyPrincipalToLocal() {
		app.state.isGuest = false;
		app.state.localData.userName = app.state.principal.userName;
		app.state.localData.pid = app.state.principal.pid;
		app.state.localData.serverGuid = selectedServer.guid;
		app.state.localData.canLoginOffline = app.state.principal.canLoginOffline;
		app.state.localData.canSavePassword = app.state.principal.canSavePassword;
		// The last sync time is kept in the record as an ISO string with milliseconds.
		app.state.localData.lastSyncDate = DateUtils.formatIsoDateTimeMillis(app.state.lastSyncDate);
		app.state.localData.canSavePassword = app.state.principal.canSavePassword;
		boolean can_save_password = app.state.localData.canSavePassword;
		if(app.state.principal.canLoginOffline || (can_save_password && !app.state.localData.isDeviceShared) ||
				(isSdkAtLeast(Build.VERSION_CODES.P) && BiometricAuthHelper.isAssociated(app.state.localData)) ||
				(isSdkAtLeast(Build.VERSION_CODES.M) && FingerprintAuthHandler.hasKeyEntry(app.state.localData))) {
			app.state.localData.hashedPwd = app.state.principal.hashedPwd;
			app.state.localData.pwd = app.state.principal.pwd;
		}

		boolean enablePinForOffline = app.state.principal.enablePinForMobileOffline;
		boolean disablePinForOfflineUser = app.state.principal.disablePINOffline;
		app.state.localData.enablePinForMobileOffline = enablePinForOffline;
		app.state.localData.disablePINOffline = disablePinForOfflineUser;
		// A shared device, or a PIN switched off by either flag, leaves localData.pin as it was.
		if (app.state.principal.canLoginOffline && !app.state.localData.isDeviceShared && !disablePinForOfflineUser && enablePinForOffline) {
			app.state.localData.pin = app.state.principal.pin;
		}

		app.state.localData.useExternalToken = app.state.needsRemoteLogout;
		app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);
	}

	/**
	 * Persists the store-credentials switch. When it is on, the username and server go into
	 * preferences, and the first serverInfoList entry with the same guid gets the username, the
	 * flag and the theme color; when it is off, both are blanked. The list file is rewritten only
	 * if a field of that entry changed. All preference writes are committed together by apply() at
	 * the end.
	 */
	private void saveCredentials(String username) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		Switch sw = (Switch) findViewById(R.id.sStoreCredentials);
		editor.putBoolean("key_save_credentials", sw.isChecked());
		if(sw.isChecked()) {
			boolean changed = false;
			selectedServer.storeCredentials = true;
			selectedServer.username = username;
			editor.putString("key_server_info", selectedServer.toJSON().toString());
			editor.putString("key_username", username);
			if(serverInfoList != null) {
				for (int i=0; i < serverInfoList.size(); i++) {
					ServerInfo si = serverInfoList.get(i);
					if(si.guid.equals(selectedServer.guid)) {
						if(!si.username.equals(selectedServer.username)) {
							changed = true;
							si.username = selectedServer.username;
						}
						if(!si.storeCredentials) {
							changed = true;
							si.storeCredentials = true;
						}
						// A null theme on the selected server blanks the stored one and is counted
						// as a change, so the list file gets rewritten.
						if (selectedServer.themeColor != null) {
							if(!si.themeColor.equals(selectedServer.themeColor)) {
								changed = true;
								si.themeColor = selectedServer.themeColor;
							}
						} else {
							si.themeColor = "";
							changed = true;
						}
						break;
					}
				}
			}
			if(changed) {
				FileUtils.saveText(getApplicationContext(), "serverInfoList.txt",
						ServerInfo.toJSON(serverInfoList).toString());
			}
		} else {
			boolean changed = false;
			selectedServer.storeCredentials = false;
			selectedServer.username = "";
			editor.putString("key_server_info", selectedServer.toJSON().toString());
			editor.putString("key_username", "");
			if(serverInfoList != null) {
				for (int i=0; i < serverInfoList.size(); i++) {
					ServerInfo si = serverInfoList.get(i);
					if(si.guid.equals(selectedServer.guid)) {
						if(!si.username.equals(selectedServer.username)) {
							changed = true;
							si.username = "";
						}
						if(si.storeCredentials) {
							changed = true;
							si.storeCredentials = false;
						}
						if (selectedServer.themeColor != null) {
							if(!si.themeColor.equals(selectedServer.themeColor)) {
								changed = true;
								si.themeColor = selectedServer.themeColor;
							}
						} else {
							si.themeColor = "";
							changed = true;
						}
						break;
					}
				}
			}
			if(changed) {
				FileUtils.saveText(getApplicationContext(), "serverInfoList.txt",
						ServerInfo.toJSON(serverInfoList).toString());
			}
		}
		editor.apply();
	}

	/**
	 * Applies the selected server's theme. ThemeStorage content file 1 replaces the background,
	 * falling back to the bundled login image. Files 2 and 4 supply the two logos, each scaled to
	 * fit a box of size_160 by size_43. Each logo has its own try, so a bad image leaves the other
	 * one in place, and the outer try keeps any theme failure from stopping onResume.
	 */
	private void applyTheme() {
		try{
			ThemeStorage.setTheme(getApplicationContext(), selectedServer);
			if(ThemeStorage.hasContentFile(1)) {
				if(activityBackground != null) {
					activityBackground.setBackground(Drawable.createFromPath(ThemeStorage.getContentPath(1)));
				}
			} else {
				if(activityBackground != null) {
					activityBackground.setBackground(ContextCompat.getDrawable(this,R.drawable.theme_image_login_background));
				}
			}

			if(ThemeStorage.hasContentFile(2)) {
				Resources res = getResources();
				Bitmap tempBitmap = BitmapFactory.decodeFile(ThemeStorage.getContentPath(2));
				try {
					tempBitmap = ImageUtils.scaleBitmapToFit(tempBitmap, res.getDimension(R.dimen.size_160), res.getDimension(R.dimen.size_43));
					ImageView iv = (ImageView) findViewById(R.id.image_login_logo);
					if(iv != null && tempBitmap != null) {
						iv.setImageBitmap(tempBitmap);
					}
				} catch (Exception e) {
					Log.e("CDALOG", "Error resizing custom logo: " + e.getMessage());
				}
			}

			if(ThemeStorage.hasContentFile(4)) {
				Resources res = getResources();
				Bitmap tempBitmap = BitmapFactory.decodeFile(ThemeStorage.getContentPath(4));
				try {
					tempBitmap = ImageUtils.scaleBitmapToFit(tempBitmap, res.getDimension(R.dimen.size_160), res.getDimension(R.dimen.size_43));
					ImageView iv = (ImageView) findViewById(R.id.image_login_custom_logo);
					if(iv != null && tempBitmap != null) {
						iv.setImageBitmap(tempBitmap);
					}
				} catch (Exception e) {
					Log.e("CDALOG", "Error resizing custom logo: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e("CDALOG", "Error applying Theme: "  + e.getMessage());
		}
	}

	/**
	 * Two-phase login. If the username changed or no principal is known yet, it only starts the
	 * user lookup; the reply fills app.state.principal, and the next call sends the actual login.
	 * With a principal known, an external-auth server hands off to AuthManager. Otherwise the
	 * password is hashed and the call sends either the two-step dialog, on first launch, or
	 * UserLogin. displayErrors is false for the automatic calls from initViews and focus loss, so
	 * those stop without toasts.
	 */
	private void attemptLogin(boolean displayErrors) {
		String server = selectedServer.serverAddress;
		if(server == null || server.isEmpty() || server.equalsIgnoreCase("http://") || server.equalsIgnoreCase("https://")) {
			if(displayErrors) {
				Toast.makeText(this, getString(R.string.message_server_address_empty), Toast.LENGTH_LONG).show();
			}
			if(serverInfoList == null || serverInfoList.size() == 0) {
				ibSettingsClick(null);
			} else {
				ibChooseServerClick(null);
			}
			return;
		}
		//Hide keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
		String un = usernameEditText.getText().toString().trim();

		//Make sure the field is not empty. If it is, display Toast
		if(un.isEmpty()) {
			if(displayErrors) {
				Toast.makeText(this, R.string.InsertUser, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Goes on only when no re-lookup is pending, a principal exists, and either the password
		// field is shown or external auth applies; any other state restarts the lookup.
		if(!haveToLogin && app.state.principal != null &&
				(passwordEditText.getVisibility() != View.GONE || app.state.needsRemoteLogout)) {
			//Logging in using external auth
			if(app.state.needsRemoteLogout) {
				if(!AuthManager.getInstance().login(this, this)) {
					GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_warning),
							getString(R.string.message_errors_lost_connection), null,
							getString(R.string.label_OK), null, null, "offline_dialog", null, true);
					dialog.show(getSupportFragmentManager(), "offlineMode");
				}
				return;
			}
		} else {
			haveToLogin = false;
			startServerLogin();
			return;
		}
		String pw = passwordEditText.getText().toString().trim();
		if(!hasPasswordToSave && pw.isEmpty()) {
			if(displayErrors) {
				Toast.makeText(this, R.string.InsertPassword, Toast.LENGTH_LONG).show();
			}
			return;
		}
		//Making sure we use encrypted password
		if(!hasPasswordToSave && !passwordEditText.getText().toString()
				.equals("\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf")) {
			// The typed text is used unless stored mode is on or the field still shows the
			// ten-bullet placeholder put in by initViews; in those cases the else takes the stored
			// clear password, not the bullets.
			app.state.principal.pwd = passwordEditText.getText().toString();
		} else {
			app.state.principal.pwd = password;
		}

		//Compute hashed password
		try {
			// The HMAC key is the principal id, an underscore and a fixed suffix, so for pid 42 it
			// begins "42_". A signing failure aborts the login with a toast.
			String hashToComputeWith = String.format("%s%s%s", app.state.principal.pid, "_",
					"WERBVEFORVQgQ0RBIEFwcGxpY2");
			app.state.principal.hashedPwd = HmacSigner.sign(app.state.principal.pwd, hashToComputeWith);
		} catch (Exception e) {
			Log.e("CDALOG", "ERROR: " + e.getMessage());
			Toast.makeText(this, R.string.error_hash_password,Toast.LENGTH_LONG).show();
			return;
		}
		//Starting userLogin execution
		if(app.state.isFirstLaunch) {
			// On first launch the two-step dialog comes first; its TWOSTEPCODEOK result runs
			// loginTask, which sends the same UserLogin with the entered code as login message.
			showTwoStepCode();
		} else {
			RequestManager.getInstance().userLogin(this, app.state.principal.userName,
					app.state.principal.hashedPwd, app.state.deviceId, app.state.principal.pwd,
					app.state.loginMessage == null ? "" : app.state.loginMessage);
		}
	}

	/**
	 * Visibility rule used while offline. When the typed user has an offline login on this server
	 * and the server needs a remote logout, the password and recovery link are hidden and the
	 * external-auth label is shown. In every other case the password and link are shown.
	 */
	private void updatePasswordVisibility() {
		String usernameInput = usernameEditText.getText().toString().trim();
		if (!StringUtils.isBlank(usernameInput) &&
				app.secureStore.checkOfflineLogin(getApplicationContext(), selectedServer.guid, usernameInput)) {
			passwordEditText.setVisibility(app.state.needsRemoteLogout ? View.GONE : View.VISIBLE);
			passwordRecoveryTextView.setVisibility(app.state.needsRemoteLogout ? View.GONE : View.VISIBLE);
			externalAuthTextView.setVisibility(app.state.needsRemoteLogout ? View.VISIBLE : View.GONE);
			if (app.state.needsRemoteLogout) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
				return;
			}
		} else {
			passwordEditText.setVisibility(View.VISIBLE);
			passwordRecoveryTextView.setVisibility(View.VISIBLE);
			externalAuthTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Blocks the login while the password must change. An expired password shows a dialog with OK
	 * and Cancel, a forced change one with only OK, and both send OPENCHANGEPASSWORD to onStatus,
	 * which opens ChangePasswordDialog. Expiry is checked first, so a password that is both
	 * expired and forced shows only the expiry message. Returns true when neither flag is set.
	 */
	private boolean checkPasswordStatus() {
		//Check if password is expired
		if(app.state.principal.passwordExpired) {
			GenericDialog md = GenericDialog.newInstance(1, getString(R.string.title_login_error),
					getString(R.string.message_change_password_expired),
					getString(R.string.label_OK), null,
					getString(R.string.label_cancel), "OPENCHANGEPASSWORD:EXPIRED", null, null, false);
			md.show(getSupportFragmentManager(), "passwordExpired");
			RequestManager.getInstance().dismissLoadingDialog();
			return false;
		}

		//Check if password is forced change
		if(app.state.principal.forcePasswordChange) {
			GenericDialog gd = GenericDialog.newInstance(1, getString(R.string.title_login_error),
					getString(R.string.message_change_password_forced),
					getString(R.string.label_OK), null,
					null, "OPENCHANGEPASSWORD:FORCED", null, null, false);
			gd.show(getSupportFragmentManager(), "passwordForced");
			RequestManager.getInstance().dismissLoadingDialog();
			return false;
		}

		return true;
	}

	/**
	 * Builds a new CDADataSource for the record and treats an open() result of 0 as success. On
	 * success the offline record is saved and the meetings list requested, which continues the
	 * chain in onProgress. On failure it shows a critical dialog tagged CRITICALERROR:CLOSE, whose
	 * result makes onStatus finish and exit the process.
	 */
	private boolean openDataSource(PrincipalLocalData localData) {
		app.state.dataSource = new CDADataSource(getApplicationContext(), localData);

		boolean createData = false;
		try {
			if (app.state.dataSource.open() != 0) {
				Log.e("CDALOG", "Error accessing db. Error may be related to password");
			} else {
				createData = true;
			}
		} catch (Exception e) {
			Log.e("CDALOG", getString(R.string.message_error_openDB) + "\n" + e.getMessage());
		}

		if (createData) {
			//Cache login data
			app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);

			//Fill Data
			RequestManager.getInstance().getMeetingsList(this);
		} else {
			//LOGIN FAILED
			RequestManager.getInstance().dismissLoadingDialog();
			GenericDialog md = GenericDialog.newInstance(1, getString(R.string.title_generic_error),
					getString(R.string.message_error_openDB_critical), null,
					getString(R.string.label_OK), null, null, "CRITICALERROR:CLOSE", null, false);
			md.show(getSupportFragmentManager(), "criticalError");
			errorCode = true;
		}
		return createData;
	}

	/**
	 * Starts the user lookup only when READ_PHONE_STATE is granted; otherwise nothing happens and
	 * the form stays as it is. performingPrincipalID stays set until the GetPrincipalIDByUsername
	 * reply.
	 */
	private void startServerLogin() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			username = usernameEditText.getText().toString().trim();
			performingPrincipalID = true;
			RequestManager.getInstance().getPrincipalIdByUsername(this, username);
		}
	}

	/**
	 * Opens the encrypted database for the logged-in user and brings the principal row in line. An
	 * empty database password marks a new database, so the server principal is inserted. With an
	 * existing database, the stored row gets the current expiration date and its PIN is copied
	 * back into state. If the open fails, openLocalDatabase recreates the store, and the method
	 * ends early only when that also fails; an exception closes the loading dialog and shows an
	 * error.
	 */
	private void storeLoginData(){
		boolean createData;
		String passwordDb = app.state.localData.databasePwd;
		// Decided before the open, so the value reflects the record as it was before any
		// recreation blanks databasePwd.
		createData = passwordDb == null || passwordDb.isEmpty();

		//Close previous connection
		if(app.state.dataSource != null) {
			app.state.dataSource.close();
		}

		//Open Connection
		app.state.dataSource = new CDADataSource(getApplicationContext(), app.state.localData);
		try {
			if (app.state.dataSource.open() != 0) {
				//LOGIN FAILED -- RE-CALL OPENLOCALDB
				Log.e("CDALOG", "Error accessing db. Error may be related to password");

				if(!openLocalDatabase(app.state.localData)){
					//Give up - database cannot be recreated, no way to go on with login
					return;
				}
			}
		} catch (Exception e) {
			RequestManager.getInstance().dismissLoadingDialog();
			showGenericError(getString(R.string.message_error_openDB));
			Log.e("CDALOG", getString(R.string.message_error_openDB) + "\n" + e.getMessage());
			unlockOrientation();
			return;
		}

		//Get the corresponding principal for the stored pid
		Principal p = PrincipalDataSource.getPrincipalById(app.state.principal.pid);
		if(p != null && !createData){
			p.expirationDate = app.state.localData.ExpirationDate;
			PrincipalDataSource.updatePrincipal(p);

			app.state.principal.pin = p.pin;
			app.state.localData.pin = p.pin;
		} else {
			PrincipalDataSource.insertOrUpdatePrincipal(app.state.principal);
		}
		app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);

		// When no search term is kept, it is seeded from the widgetPosition system setting.
		if(StringUtils.isBlank(app.state.lastSearchTerm)){
			app.state.lastSearchTerm = SysConfigSync.getSysConfigValue("widgetPosition");
		}
		//Update SysConfig cache
		SysConfigSync.persistSysConfigCache();
	}

	/**
	 * Builds the form from saved preferences, wires the listeners and starts the first lookup. The
	 * order matters: the username and the placeholder password are filled in before their
	 * TextWatchers are attached, so restoring saved values neither sets haveToLogin nor clears
	 * hasPasswordToSave. It ends with attemptLogin(false) when online, which starts the user
	 * lookup, or with adjusting the password fields when offline.
	 */
	private void initViews() {
		setContentView(R.layout.activity_login);
		activityBackground = (ImageView) findViewById(R.id.activity_background);
		activityBackground.setOnClickListener(this);

		loginButton = (CDAButton) findViewById(R.id.bLogin);
		loginButton.setOnClickListener(this::bLoginClick);
		loginOfflineButton = (CDAButton) findViewById(R.id.bOffline);
		loginOfflineButton.setOnClickListener(this::bLoginOfflineClick);
		closeButton = (CDAButton) findViewById(R.id.bClose);
		closeButton.setOnClickListener(this::bCloseClick);
		RelativeLayout rlDisplayServerURL = (RelativeLayout) findViewById(R.id.rlDisplayServerURL);
		TextView tvDisplayServerName = (TextView) findViewById(R.id.tvDisplayServerName);
		TextView tvDisplayServerURL = (TextView) findViewById(R.id.tvDisplayServerURL);
		try {
			// A missing or broken key_server_info falls back to a new server below.
			selectedServer = ServerInfo.fromJSON(new JSONObject(preferences.getString("key_server_info","")));
		} catch (Exception d) {
			selectedServer = null;
		}
		// A server with neither address nor label is replaced by one built from key_server_url,
		// with an upper-case random UUID as guid and the saved store-credentials flag.
		if(selectedServer == null ||
				((selectedServer.serverAddress == null || selectedServer.serverAddress.isEmpty()) &&
				(selectedServer.label == null || selectedServer.label.isEmpty()))) {
			String serverAddress = preferences.getString("key_server_url", "");
			selectedServer = new ServerInfo();
			selectedServer.guid = UUID.randomUUID().toString().toUpperCase();
			selectedServer.label = "";
			selectedServer.serverAddress = serverAddress;
			selectedServer.storeCredentials = preferences.getBoolean("key_save_credentials",false);
		}
		app.state.serverInfo = selectedServer;
		// The tag set next is read by onClick as ACTION:VALUE: NEWSERVER opens server setup and
		// SELECTSERVER opens the server chooser.
		rlDisplayServerURL.setOnClickListener(this);
		if(selectedServer.serverAddress == null || selectedServer.serverAddress.isEmpty()) {
			if (selectedServer.label == null || selectedServer.label.isEmpty()) {
				tvDisplayServerURL.setText("");
				if(serverInfoList == null || serverInfoList.size() == 0) {
					tvDisplayServerName.setText(getString(R.string.please_create_a_server));
					rlDisplayServerURL.setTag("NEWSERVER:SERVER");
				} else {
					tvDisplayServerName.setText(getString(R.string.please_select_a_server));
					rlDisplayServerURL.setTag("SELECTSERVER:SERVER");
				}
			} else {
				rlDisplayServerURL.setTag("SELECTSERVER:SERVER");
				tvDisplayServerName.setText(selectedServer.label);
				tvDisplayServerURL.setText(selectedServer.serverAddress);
				if (selectedServer.serverAddress == null || selectedServer.serverAddress.isEmpty()) {
					tvDisplayServerURL.setText("");
					tvDisplayServerName.setTextColor(ContextCompat.getColor(this, R.color.red));
				}
			}
		} else {
			rlDisplayServerURL.setTag("SELECTSERVER:SERVER");
			tvDisplayServerName.setText(selectedServer.label);
			tvDisplayServerURL.setText(selectedServer.serverAddress);
			if (selectedServer.serverAddress == null || selectedServer.serverAddress.isEmpty()) {
				tvDisplayServerURL.setText("");
				tvDisplayServerName.setTextColor(ContextCompat.getColor(this, R.color.red));
			}
		}
		// Offline login is offered only when the store already holds data for this server; a store
		// error disables it as well.
		try {
			if (!app.secureStore.offlineDataExists(getApplicationContext(), selectedServer.guid)) {
				loginOfflineButton.setEnabled(false);
				loginOfflineButton.setTextColor(ContextCompat.getColor(this, R.color.greyC));
			} else {
				loginOfflineButton.setEnabled(true);
				loginOfflineButton.setTextColor(ContextCompat.getColor(this, R.color.CDABlue));
			}
		} catch (Exception e) {
			loginOfflineButton.setEnabled(false);
			loginOfflineButton.setTextColor(ContextCompat.getColor(this, R.color.greyC));
		}
		Switch sw = (Switch) findViewById(R.id.sStoreCredentials);
		sw.setChecked(selectedServer.storeCredentials);
		sw.setOnCheckedChangeListener((compoundButton, b) -> onStoreCredentialsChanged(compoundButton, b));
		usernameEditText = (EditText) findViewById(R.id.etUsername);

		passwordEditText = (EditText) findViewById(R.id.etPassword);
		//Show external link
		passwordRecoveryTextView = (TextView) findViewById(R.id.tvLabelPasswordRecoveryLogin);

		externalAuthTextView = (TextView) findViewById(R.id.tvUserWithExternalAuth);

		// With credentials stored, the username comes from the server entry, or from key_username
		// when the entry has none.
		if(selectedServer.storeCredentials) {
			if(selectedServer.username == null || selectedServer.username.isEmpty()) {
				String user = preferences.getString("key_username", "");
				usernameEditText.setText(user, TextView.BufferType.EDITABLE);
				selectedServer.username = user;
			} else {
				usernameEditText.setText(selectedServer.username);
			}
			if(StringUtils.isValid(password)) {
				passwordEditText.setText(password);
			}
		}
		// Any change to the username clears the password and marks the previous lookup as stale.
		usernameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				passwordEditText.setText("");
				passwordEditText.setHint(getString(R.string.label_Password));
				hasPasswordToSave = false;
				haveToLogin = true;
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		usernameEditText.setOnFocusChangeListener(this);
		// Pressing NEXT in the username field drops its focus, which onFocusChange turns into a
		// new lookup. Returning false leaves the IME action unconsumed.
		usernameEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if(actionId == EditorInfo.IME_ACTION_NEXT) {
				if(usernameEditText.hasFocus()) {
					usernameEditText.clearFocus();
				}
			}
			return false;
		});
		// A stored pair of clear password and hash puts the placeholder in the field and sets
		// hasPasswordToSave; any other result leaves the field empty.
		OfflineLoginManager loginManager = app.secureStore;
		if(loginManager != null && selectedServer.storeCredentials) {
			String[] credentials = loginManager.getSavedCredentials(getApplicationContext(),
					selectedServer.guid, selectedServer.username);
			if (credentials == null || credentials.length != 2 ||
            !StringUtils.isValid(credentials[0]) ||
            !StringUtils.isValid(credentials[1])) {
				passwordEditText.setText("");
				passwordEditText.setHint(getString(R.string.label_Password));
				hasPasswordToSave = false;
			} else {
				try {
					password = credentials[0];
					hashedPassword = credentials[1];
					hasPasswordToSave = true;
					passwordEditText.setHint(getString(R.string.label_Password));
					passwordEditText.setText("\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf");
				} catch (Exception e) {
					Log.e("CDALOG", "Error recovering password");
				}
			}
		} else {
			passwordEditText.setText("");
			passwordEditText.setHint(getString(R.string.label_Password));
			hasPasswordToSave = false;
		}

		String un = usernameEditText.getText().toString().trim();
		// A non-empty username on an external-auth server hides the password in favour of the
		// external label. An empty username, or an offline-capable user while offline, shows the
		// password and recovery link. Any other case keeps the visibility already set.
		if(!un.isEmpty() && (!app.secureStore.checkOfflineLogin(getApplicationContext(), selectedServer.guid, un) || app.state.needsRemoteLogout || isOnline())) {
			if(app.state.needsRemoteLogout) {
				passwordEditText.setVisibility(View.GONE);
				passwordRecoveryTextView.setVisibility(View.GONE);
				externalAuthTextView.setVisibility(View.VISIBLE);
			}
		} else {
			passwordEditText.setVisibility(View.VISIBLE);
			passwordRecoveryTextView.setVisibility(View.VISIBLE);
			externalAuthTextView.setVisibility(View.GONE);
		}
		// Editing the password leaves stored-password mode, so the typed text is hashed instead of
		// the stored value.
		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if(hasPasswordToSave) {
					passwordEditText.setHint(getString(R.string.label_Password));
					hasPasswordToSave = false;
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		if(usernameEditText.getText().toString().isEmpty()) {
			usernameEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
		}
		passwordEditText.setOnEditorActionListener((arg0, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				loginButton.performClick();
				return true;
			}
			return false;
		});
		// Password recovery is shown only with autoSync on and no external auth.
		passwordRecoveryTextView.setVisibility(app.state.autoSync && !app.state.needsRemoteLogout ? View.VISIBLE : View.GONE);
		//Disable autofill services
		if (Build.VERSION.SDK_INT >= 26) {
			// On API 26 and up autofill is switched off, and both fields are excluded from it.
			AutofillManager autofill;
			autofill = this.getSystemService(AutofillManager.class);
			autofill.disableAutofillServices();
			usernameEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
			passwordEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}
		//Attempt login automatically if online
		if(isOnline()) {
			attemptLogin(false);
		} else {
			updatePasswordVisibility();
		}
	}

	/**
	 * Creates the SocketTask held in app.state.shareSocket. It is built from the share command
	 * handler, device token, sync interval and email that the login reply set, plus an init
	 * message from ClientMessage, and it replaces any earlier reference.
	 */
	private void initSyncManager() {
		//Init download manager
		ClientMessage message = ClientMessage.createInitMessage(app);
		app.state.shareSocket = new SocketTask(app.state.shareCommandHandler,
				app.state.deviceToken, app.state.syncInterval, app.state.email, message);
	}

	/**
	 * Counts as online only when an active network reports connected; any exception counts as
	 * offline.
	 */
	private boolean isOnline() {
		boolean isOnline = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				isOnline = true;
			}
		} catch(Exception e) {
			isOnline = false;
		}
		return isOnline;
	}

	/**
	 * Returns true when the account's expiration date lies before now. For a guest (offline)
	 * session the date comes from the principal row in the database, otherwise from the cached
	 * record; a missing row or date counts as not expired. Example: a date one day ago makes
	 * before(now) true, so the login stops with the expired message.
	 */
	private boolean isAccountExpired() {
		Date currentDate = new Date();
		if(app.state.isGuest) {
			//Check if the account has expired
			Principal p = PrincipalDataSource.getPrincipalById(app.state.localData.pid);
			return !(p == null || p.expirationDate == null || !p.expirationDate.before(currentDate));
		} else {
			if(app.state.localData.ExpirationDate != null && app.state.localData.ExpirationDate.before(currentDate)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Fingerprint login needs API M or higher, a selected server with a guid, a typed username, an
	 * offline record for that user and a stored password. On P and up availability comes from
	 * BiometricAuthHelper; below P it comes from FingerprintManager, which also needs enrolled
	 * fingerprints. Missing hardware switches fingerprintSupported off for later checks, while
	 * missing enrolment does not.
	 */
	private boolean canUseFingerprint() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		if(selectedServer == null || selectedServer.guid == null || selectedServer.guid.isEmpty() || usernameEditText == null) {return false;}
		String username = usernameEditText.getText().toString().trim();
		if(username.isEmpty() || app.secureStore == null) {return false;}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			BiometricAuthHelper bHelper = new BiometricAuthHelper(this);
			if(!bHelper.isBiometricAvailable()) {
				fingerprintSupported = false;
				return false;
			}
			if(!app.secureStore.hasOfflineUser(getApplicationContext(), selectedServer.guid, username)) {return false;}
			return app.secureStore.hasStoredPassword(getApplicationContext(), selectedServer.guid, username);
		} else {
			if (!fingerprintManager.isHardwareDetected()) {
				fingerprintSupported = false;
				return false;
			}
			if (!fingerprintManager.hasEnrolledFingerprints()) {
				return false;
			}
			if(!app.secureStore.hasOfflineUser(getApplicationContext(), selectedServer.guid, username)) {return false;}
			return app.secureStore.hasStoredPasswordChecked(getApplicationContext(), selectedServer.guid, username);
		}
	}

	/**
	 * Turning the switch off at once rewrites key_server_info, removes key_username and blanks the
	 * server's username; turning it on changes nothing until saveCredentials runs.
	 */
	private void onStoreCredentialsChanged(CompoundButton compoundButton, boolean b) {
		if (!b && selectedServer.toJSON() != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putString("key_server_info", selectedServer.toJSON().toString());
			editor.remove("key_username");
			selectedServer.username = "";
			editor.apply();
		}
	}

	/**
	 * Sends UserLogin with the principal's hash and clear password, and with the two-step code as
	 * login message, empty when there is none; loginTask calls it off the UI thread.
	 */
	private void performLogin() {
		RequestManager.getInstance().userLogin(this, app.state.principal.userName,
				app.state.principal.hashedPwd, app.state.deviceId, app.state.principal.pwd,
				app.state.loginMessage == null ? "" : app.state.loginMessage);
	}

	/**
	 * Last step after a successful login. It starts the survey count service on servers
	 * ServerVersionChecker accepts for 3.0.0, caches opened external files and starts the sync,
	 * whose replies end in onProgress by opening MainActivity.
	 */
	private void finishLogin() {
		if(ServerVersionChecker.isVersionSupported("3.0.0")) {
			ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.GET_COUNT_SURVEY);
		}
		FileUtils.cacheOpenedExternalFile(app);
		RequestManager.getInstance().startSyncIfOnline(this);
	}

	/**
	 * Processes the UserLogin reply on the worker thread started by handleUserLogin. A reply
	 * without a principal is reported as an error. Otherwise, after the password-status gate, it
	 * copies the principal into the offline record, saves server and credentials, creates the sync
	 * socket and opens the local database. It then requests the Firebase token. When fingerprint
	 * registration is wanted but not set up, it shows the association dialog and returns, leaving
	 * onStatus to start the sync; else finishLogin runs on the UI thread.
	 */
	private void handleLoginResponse(String response) {
		app.state.principal = SyncResponseParser.parsePrincipal(response);
		if (app.state.principal == null) {
			// Error
			handleErrorResponse(response);
			RequestManager.getInstance().dismissLoadingDialog();
			return;
		} else {
			app.state.serverInfo = selectedServer;
			// The expiration date is taken from the cached record when one exists, otherwise left
			// null.
			app.state.principal.expirationDate = app.state.localData != null ? app.state.localData.ExpirationDate : null;
			ServerVersionChecker.loadServerVersions(app.state.apiVersion);
			if (!checkPasswordStatus()) {
				return;
			}
		}
		//If SecureStore is ready go on
		if(app.secureStore != null) {
			copyPrincipalToLocal();
		}
		//Fill local file path
		LocalFileManager.initialize(getApplicationContext(), app.secureStore, app.state.localData);
		//Save server info
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putString("key_server_url", selectedServer.serverAddress);
		editor.putBoolean("key_first_login", true);
		editor.apply();

		//Save login credentials
		saveCredentials(app.state.principal.userName);
		//Init download manager
		initSyncManager();
		//Synchronize the LoginData
		storeLoginData();
		//Ask for the PIN setup when logging in with external auth
		if(app.state.needsRemoteLogout) {
			// For external-auth logins with the PIN enabled, not disabled and not yet set, a
			// pinPopup entry with value true is stored; an entry that already exists is left
			// alone.
			Principal updatedPrincipal = app.state.principal;
			if(!updatedPrincipal.disablePINOffline && updatedPrincipal.enablePinForMobileOffline && StringUtils.isBlank(updatedPrincipal.pin) &&
					SysConfigDataSource.getSysConfigByName("pinPopup") == null) {
				SysConfig pinPopup = new SysConfig();
				pinPopup.sys_name = "pinPopup";
				pinPopup.sys_value = String.valueOf(true);
				SysConfigDataSource.insertSysConfig(pinPopup);
			}
		}
		// Asynchronous: when the task succeeds with a result, the token is written into the
		// offline record and registered with the server for push; a failed task is only logged.
		// The result arrives after this method has returned.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.e(getClass().getSimpleName(), "getInstanceId failed" , task.getException());
					return ;
				} else if(task.getResult() != null) {
					app.state.localData.firebaseToken = task.getResult().getToken();
					RequestManager.getInstance().registerAppleDeviceForPush(LoginActivity.this);
					return;
				}
            }
        });

		// Association is offered only while askForFingerprintRegistration is set. Each dialog path
		// returns before finishLogin, and the dialog's CONTINUELOGIN or ASSOCIATEFP result starts
		// the sync from onStatus instead.
		if(fingerprintSupported && !app.state.needsRemoteLogout && hasPermission(Manifest.permission.USE_FINGERPRINT)) {
			if (app.state.localData.askForFingerprintRegistration) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if (!BiometricAuthHelper.isAssociated(app.state.localData)) {
						FingerprintAssociationDialog dialog = FingerprintAssociationDialog.newInstance(1, true);
						dialog.show(getSupportFragmentManager(), "fingerprintAssociation");
						return;
					}
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Below P, with no fingerprints enrolled, the dialog is created with false
						// as its second argument; with fingerprints enrolled but no key entry, it
						// is created with true.
						if(!fingerprintManager.hasEnrolledFingerprints()) {
							FingerprintAssociationDialog dialog = FingerprintAssociationDialog.newInstance(1, false);
							dialog.show(getSupportFragmentManager(), "fingerprintAssociation");
							return;
						} else {
							if(!FingerprintAuthHandler.hasKeyEntry(app.state.localData)) {
								FingerprintAssociationDialog dialog = FingerprintAssociationDialog.newInstance(1, true);
								dialog.show(getSupportFragmentManager(), "fingerprintAssociation");
								return;
							}
						}
					}
				}
			}
		}

		runOnUiThread(() -> {
			finishLogin();
		});
	}

	/**
	 * Reads the server list from serverInfoList.txt; any read or parse failure leaves the list
	 * null.
	 */
	private void loadServerList() {
		try {
			serverInfoList = ServerInfo.fromJSON(new JSONArray(FileUtils.readFileContent(getApplicationContext(), "serverInfoList.txt")));
		} catch (Exception e) {
			serverInfoList = null;
			Log.e("CDALOG", "Error getting current serverInfo list: " + e.getMessage());
		}
	}

	/**
	 * Handles the user lookup reply. It creates a fresh principal with the typed username, applies
	 * the server's principal, share-URL and external-auth settings, and reads
	 * DATA.CDA_API_VERSION, which is null when absent. Unless the account is expired, it either
	 * starts external sign-in or moves focus to the password, so the next attemptLogin sends the
	 * actual login.
	 */
	private void handlePrincipalResponse(String response) {
		RequestManager.getInstance().dismissLoadingDialog();
		unlockOrientation();
		try {
			app.state.principal = new Principal();
			app.state.principal.userName = usernameEditText.getText().toString().trim();
			SyncResponseParser.applyPrincipalSettings(response);
			SyncResponseParser.saveShareServerUrl(response);
			SyncResponseParser.applyExternalAuth(response);
			//Read the server API version
			try {
				JSONObject json = new JSONObject(response);
				JSONObject dataObj = json.getJSONObject("DATA");
				app.state.apiVersion = dataObj.getString("CDA_API_VERSION");
				ServerVersionChecker.loadServerVersions(app.state.apiVersion);
			} catch (Exception e) {app.state.apiVersion = null;}
			//Check if account is expired
			if (!isAccountExpired()) {
				passwordEditText.setVisibility(app.state.needsRemoteLogout ? View.GONE : View.VISIBLE);
				passwordRecoveryTextView.setVisibility(app.state.autoSync && !app.state.needsRemoteLogout ? View.VISIBLE : View.GONE);
				externalAuthTextView.setVisibility(app.state.needsRemoteLogout ? View.VISIBLE : View.GONE);
				if (app.state.needsRemoteLogout) {
					// After a logout the first lookup skips external sign-in and clears the flag,
					// so a later lookup signs in as usual.
					if(!loggedOut) {
						if (!AuthManager.getInstance().login(this, this)) {
							GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_warning),
									getString(R.string.message_errors_lost_connection), null,
									getString(R.string.label_OK), null, null, "offline_dialog", null, true);
							dialog.show(getSupportFragmentManager(), "offlineMode");
						}
					} else {
						loggedOut = false;
					}
				} else {
					// The focus listener is detached while focus moves to the password. Otherwise
					// the username losing focus would start another lookup through onFocusChange.
					usernameEditText.setOnFocusChangeListener(null);
					passwordEditText.requestFocus();
					usernameEditText.setOnFocusChangeListener(this);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			} else {
				showGenericError(getString(R.string.user_expired));
			}
		} catch (Exception e1) {
			Log.d("CDALOG", "ERROR: " + e1.getMessage());
		}
	}

	/**
	 * Applies the reply's settings and reloads device identifiers on the calling thread, then
	 * processes the reply on a new thread. An exception before that thread starts is reported as
	 * an error and releases the orientation.
	 */
	private void handleUserLogin(String response) {
		try {
			SyncResponseParser.applySettings(response);
			app.loadDeviceIdentifiers();
			Thread t = new Thread(() -> {
                handleLoginResponse(response);
            });
			t.start();
		} catch (Exception e) {
			Log.d("CDALOG", "ERROR: " + e.getMessage());
			RequestManager.getInstance().dismissLoadingDialog();
			handleErrorResponse(response);
			unlockOrientation();
		}
	}

	/**
	 * Opens the offline session for the record already placed in app.state.localData. It saves the
	 * switch and username, reopens the encrypted database and, unless the account is expired,
	 * builds the principal from the offline data and starts MainActivity. A failed open or any
	 * exception stops the session with an error.
	 */
	public void startOfflineSession() {
		Intent intent;
		try {
			saveCredentials(usernameEditText.getText().toString().trim());
			//Close previous connection
			if(app.state.dataSource != null && app.state.dataSource.isOpen()) {
				app.state.dataSource.close();
			}

			//Open Connection
			app.state.dataSource = new CDADataSource(this, app.state.localData);
			try {
				if (app.state.dataSource.open() != 0) {
					showGenericError(getString(R.string.message_error_openDB_offline));
					Log.e("CDALOG", "Error accessing db. Error may be related to password");
					return;
				}
			} catch (Exception e) {
				showGenericError(getString(R.string.message_error_openDB));
				Log.e("CDALOG", getString(R.string.message_error_openDB_offline) +
						"\n" + e.getMessage());
				return;
			}
			//Check if the account has expired
			if(isAccountExpired()) {
				showGenericError(getString(R.string.user_expired));
				RequestManager.getInstance().dismissLoadingDialog();
				unlockOrientation();
			} else {
				SysConfigSync.applySysConfigToApp();
				ServerVersionChecker.loadServerVersions(app.state.apiVersion);
				// With no server reply in this path, the principal is rebuilt from the offline
				// record.
				app.state.principal = Principal.fillFromOfflineData(app.state.localData);
				//Fill local file path
				LocalFileManager.initialize(getApplicationContext(), app.secureStore, app.state.localData);
				//Start Main Activity
				intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			Toast.makeText(this, "LOGIN OFFLINE FAILED", Toast.LENGTH_LONG).show();
			Log.e("CDALOG", "LOGIN OFFLINE FAILED:" + e.getMessage());
		}
	}

	/**
	 * Chooses the two-step dialog by app.state.retryCount. A count of 0 sends a code when online
	 * and shows TwoStepCodeDialog, 1 shows TwoStepCodeAppDialog without sending anything, and any
	 * other value only shows a not-handled toast.
	 */
	public void showTwoStepCode() {
		RequestManager.getInstance().dismissLoadingDialog();
		int retry = app.state.retryCount;

		if(retry == 0) {
			if(isOnline()) {
				RequestManager.getInstance().sendTwoStepCode(null);
			}
			TwoStepCodeDialog dialog = TwoStepCodeDialog.newInstance(1);
			dialog.show(getSupportFragmentManager(), "twoStepCode");
		} else if (retry == 1) {
			TwoStepCodeAppDialog dialog = TwoStepCodeAppDialog.newInstance(1);
			dialog.show(getSupportFragmentManager(), "twoStepCodeApp");
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.otp_mode_not_handled), Toast.LENGTH_LONG).show();
		}
	}

	public void bCloseClick(View view) {
		onBackPressed();
	}

	/**
	 * Login needs a network. Offline, it shows the lost-connection dialog and switches the fields
	 * to the offline layout.
	 */
	public void bLoginClick(View view) {
		boolean online = isOnline();
		if(online) {
			attemptLogin(true);
		} else {
			GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_warning),
					getString(R.string.message_errors_lost_connection),
					null, getString(R.string.label_OK), null, null, "offline_dialog", null, true);
			dialog.show(getSupportFragmentManager(), "offlineMode");
			updatePasswordVisibility();
		}
	}

	/**
	 * Offline login requires an offline record for this user on this server that allows offline
	 * login. With external auth the PIN decides: with the PIN off the session starts, a set PIN
	 * opens PinDialog, and an unset PIN shows an error. Otherwise the password is verified. Only a
	 * passed check sets isGuest, and isGuest is what starts the session.
	 */
	public void bLoginOfflineClick(View view) {
		//Hide keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);

		//Get the username
		if(usernameEditText.getText().toString().equals("")) {
			Toast.makeText(this, R.string.InsertUser, Toast.LENGTH_LONG).show();
			return;
		}

		//Get the password -- if the password is boolet chars get the hashed pass
		try {
			String user = usernameEditText.getText().toString().trim();
			String pass;
			pass = hasPasswordToSave ? hashedPassword : passwordEditText.getText().toString();
			// Reset first, so a failed check can't start a session on a previous user's record.
			app.state.localData = null;
			app.state.isGuest = false;
			if (app.secureStore != null) {
				if (app.secureStore.hasOfflineUser(getApplicationContext(), selectedServer.guid, user)) {
					if(app.secureStore.checkOfflineLogin(getApplicationContext(), selectedServer.guid,
							user)) {
						if (app.state.needsRemoteLogout) {
							app.state.localData = app.secureStore.loadOfflineUser(getApplicationContext(),
									selectedServer.guid, user);
							if (app.state.localData.disablePINOffline || !app.state.localData.enablePinForMobileOffline) {
								app.state.isGuest = true;
							} else {
								if (!StringUtils.isBlank(app.state.localData.pin)) {
									// isGuest stays false here, so the session isn't started from
									// this method.
									PinDialog dialog = PinDialog.newInstance(false);
									dialog.show(getSupportFragmentManager(), "pin_login");
								} else {
									app.state.isGuest = false;
									Toast.makeText(this, R.string.error_pin_not_setted, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// The stored hash and true are passed while the placeholder is
							// showing; otherwise the typed text and false.
							if(app.secureStore.verifyOfflinePassword(getApplicationContext(), selectedServer.guid, user, pass, hasPasswordToSave)) {
								app.state.localData = app.secureStore.loadOfflineUser(getApplicationContext(), selectedServer.guid, user);
								app.state.isGuest = true;
							} else {
								//Maybe user wrong password or didn't save the password
								app.state.isGuest = false;
								Toast.makeText(this, R.string.error_message_wrong_password, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						//Principal does not have offline login
						Toast.makeText(this, R.string.message_not_authorized_offline,
								Toast.LENGTH_LONG).show();
					}
				} else {
					//Need at least one succesful login
					Toast.makeText(this, R.string.message_at_least_on_login,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.message_not_authorized_offline,
						Toast.LENGTH_LONG).show();
			}

			//Start offline session
			if (app.state.isGuest) {
				startOfflineSession();
			}
		} catch (Exception e2) {
			Toast.makeText(this, "LOGIN OFFLINE FAILED", Toast.LENGTH_LONG).show();
			Log.e("CDALOG", "LOGIN OFFLINE FAILED:" + e2.getMessage());
		}
	}

	/**
	 * Receives dialog results as "ACTION:VALUE". The part before the colon maps to a numeric id.
	 * With source 1 the id selects the action; with source 2 the whole status is passed on to the
	 * fragment in the container. A status without a colon throws on the second part and is only
	 * logged. Example: "OPENCHANGEPASSWORD:EXPIRED" gives id 4 and opens ChangePasswordDialog.
	 */
	@Override
	public void onStatus(int source, String status) {
		/*
		Sourcetypes
		1 dialog result, 2 fragment result
		 */
		try {
			String selection = status.split(":")[0];
			String otherCommand = status.split(":")[1];
			// Unknown actions keep -1 and pass through the switch below without effect.
			int selectionID = -1;
			switch (selection) {
				case "CANCEL":
					selectionID = 1;
					break;
				case "TWOSTEPCODECANCEL":
					selectionID = 2;
					break;
				case "CRITICALERROR":
					selectionID = 3;
					break;
				case "OPENCHANGEPASSWORD":
					selectionID = 4;
					break;
				case "OPENSETTINGS":
					selectionID = 5;
					break;
				case "CONTINUELOGIN":
					selectionID = 6;
					break;
				case "ASSOCIATEFP":
					selectionID = 7;
					break;
				case "USEPASSWORD":
					selectionID = 8;
					break;
				case "FINGERPRINTSUCCESS":
					selectionID = 9;
					break;
				case "FINGERPRINTFAILED":
					selectionID = 10;
					break;
				// A permission name as action carries its request code as value. For example,
				// "android.permission.READ_PHONE_STATE:2" requests that permission with code 2,
				// and onRequestPermissionsResult handles the result.
				case Manifest.permission.READ_PHONE_STATE:
					selectionID = 11;
					break;
				case "TWOSTEPCODEOK":
					selectionID = 0;
					break;
			}
			if (source == 1 && selection != null && otherCommand != null) {
				// Two-step OK: an empty code gives a toast; otherwise the loading dialog is posted
				// and the login sent off the UI thread.
				if(selectionID == 0) {
					//On ok repeat the login with the two step code
					if(!StringUtils.isValid(app.state.loginMessage)) {Toast.makeText(this, getString(R.string.error_message_two_step_code_empty), Toast.LENGTH_LONG).show();return;}
					this.handler.post(createLoadingTask(getString(R.string.message_user_auth)));
					Thread t = new Thread(loginTask);
					t.start();
					return;
				}
				switch (selectionID) {
					case 1:
						break;
					case 2:
						break;
					case 3:
						finish();
						// Ends the process after finishing; this is the action behind the
						// CRITICALERROR:CLOSE dialog shown when the database can't be opened.
						System.exit(0);
						return;
					case 4:
						ChangePasswordDialog changePasswordDialog = ChangePasswordDialog.newInstance(username, "");
						changePasswordDialog.show(getSupportFragmentManager(), "changepassword");
						break;
					// A value of STOP also turns off future fingerprint registration prompts
					// before system settings open.
					case 5:
						try {
							if(otherCommand.equalsIgnoreCase("STOP")) {
								app.state.localData.askForFingerprintRegistration = false;
								app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);
							}
						} catch (Exception e) {
							Log.e("CDALOG", "Error... I may ask again and user don't want to: " + e.getMessage());
						}
						startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
						break;
					case 11:
					    try {
							int requestCode = Integer.parseInt(otherCommand);
							ActivityCompat.requestPermissions(this, new String[]{selection}, requestCode);
							return;
						} catch (Exception e) {
                            Log.e("CDALOG", "Error parsing permission requestCode");
                            //Show error
							showGenericError(getString(R.string.message_failed_permission_request));
						}
						break;
					// Continue without association; STOP also turns off further prompts. The sync
					// starts here because finishLogin returned early to show the dialog.
					case 6:
						try {
							if(otherCommand.equalsIgnoreCase("STOP")) {
								app.state.localData.askForFingerprintRegistration = false;
								app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);
							}
						} catch (Exception e) {
							Log.e("CDALOG", "Error... I may ask again and user don't want to: " + e.getMessage());
						}
						RequestManager.getInstance().startSyncIfOnline(this);
						break;
					// Creates the association with BiometricAuthHelper on P and up, falling back
					// to FingerprintAuthHandler. The sync starts whether or not the association
					// succeeds.
					case 7:
						if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricAuthHelper.createAssociation(app.state.localData)) ||
								FingerprintAuthHandler.createAssociationForUser(app.state.localData)) {
							if(otherCommand.equalsIgnoreCase("STOP")) {
								app.state.localData.askForFingerprintRegistration = false;
							}
							app.state.localData.hasRegisteredFingerprint = true;
							app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);

							Log.d("CDALOG", "Fingerprint association registered");
						} else {
							Log.e("CDALOG", "ERROR FINGEPRINT ASSOCIATION NOT REGISTERED");
						}
						RequestManager.getInstance().startSyncIfOnline(this);
						break;
					case 8:
						//use password
						if(passwordEditText != null) {
							passwordEditText.requestFocus();
						}
						break;
					// Fingerprint success uses the hash from the record loaded by
					// checkFingerprints. Without a hash the record is marked unregistered and an
					// error shown. With one, the login goes online, or offline when the record
					// allows offline login.
					case 9:
						hashedPassword = localData.hashedPwd;
						if(hashedPassword == null || hashedPassword.isEmpty()) {
							localData.hasRegisteredFingerprint = false;
							app.secureStore.saveOfflineUser(getApplicationContext(), localData);
							GenericDialog dialog = GenericDialog.newInstance(0, getString(R.string.label_error),
								getString(R.string.error_fingerprint_password_not_saved),
								null, getString(R.string.label_OK), null, null, null, null, false);
							dialog.show(getSupportFragmentManager(), "error");
						} else {
							hasPasswordToSave = true;
							if (isOnline()) {
								bLoginClick(null);
							} else if (localData.canLoginOffline) {
								bLoginOfflineClick(null);
							} else {
								showGenericError(getString(R.string.message_error_no_network_available));
							}
						}
						break;
					case 10:
						GenericDialog dialog = GenericDialog.newInstance(0, getString(R.string.label_error),
								getString(R.string.error_message_fingerprint_auth_failed),
								null, getString(R.string.label_OK), null, null, null, null, false);
						dialog.show(getSupportFragmentManager(), "error");
						return;
				}
			} else if (source == 2) {
				// Fragment results go to the fragment in the container, which has to implement
				// StatusListener; a failing cast is only logged.
				Fragment fragment = getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
				if(fragment != null) {
					try {
						((StatusListener)fragment).onStatus(source, status);
					} catch (Exception e) {
						Log.e("CDALOG", "Error on calling fragment for interaction" +
								e.getMessage());
					}
				} else {
					Log.e("CDALOG", "Error fragment is null");
				}
			}
		} catch (Exception e) {
			Log.e("CDALOG", "Error in fragment interactions to LoginActivity " +
					e.getMessage());
		}
	}

	/**
	 * Opens ServerSelectionActivity and finishes this screen; ibSettingsClick does the same, so
	 * both the setup route and the choice route lead there.
	 */
	public void ibChooseServerClick(View v) {
		Intent i = new Intent(getApplicationContext(), ServerSelectionActivity.class);
		startActivity(i);
		finish();
	}

	public void ibSettingsClick(View view) {
		Intent serverSettingsIntent = new Intent(getApplicationContext(), ServerSelectionActivity.class);
		startActivity(serverSettingsIntent);
		finish();
	}

	/**
	 * Called as a request starts: updateOrientation runs and errorCode is cleared before the
	 * reply.
	 */
	@Override
	public void onTaskStart() {
		updateOrientation();
		errorCode = false;
	}

	/**
	 * Dispatcher for every network reply, keyed by command name; the loading dialog is dismissed
	 * first unless the activity is destroyed. Sync steps store their data and then call
	 * onResponseReceived, and only a true result from it opens MainActivity, so the screen stays
	 * until that call reports true.
	 */
	@Override
	public void onProgress(String serverResponse, String commandProcessed) {
		if(!isDestroyed()) {
			this.handler.post(createDismissLoadingTask());
		}
		// The lookup reply clears the pending-lookup guard; every other reply is first screened
		// for forced device deletion.
		if(commandProcessed.equals("GetPrincipalIDByUsername")) {
			performingPrincipalID = false;
		} else {
			// A reply flagged for forced device deletion that loginUser does not accept disables
			// offline login and ends processing; loginUser has handled the error (wipe and notice).
			if(isForceDeleteDevice(serverResponse) && !loginUser(serverResponse, commandProcessed, errorCode)) {
				loginOfflineButton.setEnabled(false);
				loginOfflineButton.setTextColor(ContextCompat.getColor(this,R.color.greyC));
				unlockOrientation();
				return;
			}
		}
		switch (commandProcessed) {
			case "GetCompanies":
				Log.d("CDALOG", "GET COMPANIES response:" + serverResponse);
				// Companies are stored in a follow-up task, whose StoreCompanies reply applies the
				// theme and opens MainActivity.
				runServerTask("StoreCompanies", serverResponse, this);
				break;
			case "GetPrincipalIDByUsername":
				Log.d("CDALOG", "GET_PRINCIPAL response: " + serverResponse);
				// A lookup reply flagged for forced deletion shows the disabled-device notice
				// instead of continuing to the password step.
				if(isForceDeleteDevice(serverResponse)) {
					showDeviceDisabled();
				} else {
					handlePrincipalResponse(serverResponse);
				}
				break;
			case "UserLogin":
				Log.d("CDALOG", "LOGIN response:" + serverResponse);
				handleUserLogin(serverResponse);
				break;
			case "GetMeetingsList":
				Log.d("CDALOG", "GET_MEETINGS response:" + serverResponse);
				try {
					// Kept so that a failure while storing or opening MainActivity can still
					// report this reply.
					pendingResponse = serverResponse;
					//First store list
					runServerTask("StoreMeetingList", serverResponse, this);
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR:" + e.getMessage());
					handleErrorResponse(serverResponse);
					unlockOrientation();
					pendingResponse = null;
				}
				break;
			// Follow-up of GetMeetingsList. It saves the offline record and stamps the sync time,
			// both in state and in preferences as an ISO string with offset, before counting the
			// step.
			case "StoreMeetingList":
				//Save the offline user
				app.secureStore.saveOfflineUser(getApplicationContext(), app.state.localData);
				app.state.lastSyncDate = new Date();
				PreferenceManager.getDefaultSharedPreferences(this.app).edit()
						.putString("key_last_sync_date",
								DateUtils.formatIsoWithOffset(app.state.lastSyncDate)).apply();

				Log.d("CDALOG", "STORE_MEETING_LIST response:" + serverResponse);
				//LAST ACTION
				if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
					openMainActivity();
				}
				pendingResponse = null;
				break;
			case "StoreRecentHomeChanges":
				// A null store result counts as failure and reports the saved GetRecentHomeChanges
				// reply.
				if(serverResponse != null) {
					//Apply the server theme
					ThemeStorage.setTheme(getApplicationContext(), app.state.serverInfo);
					Log.d("CDALOG", "STORE_RECENTHOMECHANGES terminated:" + serverResponse);
					//LAST ACTION
					if (RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
					pendingResponse = null;
				} else {
					Log.d("CDALOG", "STORE_RECENTHOMECHANGES NULL RESPONSE!");
					handleErrorResponse(pendingResponse);
					unlockOrientation();
					pendingResponse = null;
				}
				break;
			case "GetRecentHomeChanges":
				Log.d("CDALOG", "HOME_CHANGES response:" + serverResponse);
				try {
					// Saved like the meetings reply, so the StoreRecentHomeChanges step can report
					// it on failure.
					pendingResponse = serverResponse;
					//Store the recent home changes
					runServerTask("StoreRecentHomeChanges", serverResponse, this);
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					handleErrorResponse(serverResponse);
					unlockOrientation();
					pendingResponse = null;
				}
				break;
			case "GetLocalizedStrings":
				app.state.disclaimers = Disclamers.fromJSON(serverResponse);
				if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
					openMainActivity();
				}
				break;
			case "GetTimeZones":
				Log.d("CDALOG", "GET TIME ZONES response:" + serverResponse);
				try {
					pendingResponse = serverResponse;
					List<TimeZone> timezones = TimeZone.fromJSON(serverResponse);
					// Success means the inserted row count equals the list size. A mismatch is
					// only logged, and the step still counts as done; for example, 400 zones
					// parsed but 398 inserted logs an error and continues.
					if(timezones != null && TimeZoneDataSource.insertTimeZoneList(timezones) == timezones.size()) {
						//Correctly inserted
						Log.d("CDALOG", "Table TimeZone populated correctly");
					} else {
						Log.d("CDALOG", "Error during TimeZone population");
					}
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
					pendingResponse = null;
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR:" + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "GetCultureInfos":
				Log.d("CDALOG", "GET DATE FORMATS response:" + serverResponse);
				try {
					pendingResponse = serverResponse;
					List<DateFormat> dateFormats = DateFormat.fromJSON(serverResponse);
					if(dateFormats != null && DateFormatDataSource.insertDateFormatList(dateFormats) == dateFormats.size()) {
						//Correctly inserted
						Log.d("CDALOG", "Table DateFormats populated correctly");
					} else {
						Log.d("CDALOG", "Error during DateFormats population");
					}
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR:" + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				pendingResponse = null;
				break;
			// After a password change the login is resent with an empty hash and the stored clear
			// password. The catch parses ERRORS: code 1 reopens the dialog with a
			// wrong-old-password message, code 22 with a non-compliance message, and the first
			// match stops the loop. Each unmatched entry before a match is reported through
			// handleErrorResponse. Example: ERRORS [{error_code:22}] shows the non-compliance
			// message once.
			case "ChangePassword":
				Log.d("CDALOG", "CHANGE PASSWORD response:" + serverResponse);
				try {
					hashedPassword = "";
					this.handler.post(createLoadingTask(getString(R.string.message_user_auth)));
					RequestManager.getInstance().userLogin(this, username, hashedPassword, app.state.deviceId, password, app.state.loginMessage == null ? "" : app.state.loginMessage);
				} catch (Exception e) {
					try {
						JSONObject object = new JSONObject(serverResponse);
						JSONArray errors = object.getJSONArray("ERRORS");
						boolean viewed = false;
						for(int i=0; i<errors.length(); i++)
						{
							JSONObject thisError = errors.getJSONObject(i);
							int errorCode = thisError.getInt("error_code");
							switch (errorCode) {
								case 1:
									showChangePasswordDialog(getString(R.string.error_message_wrong_old_password));
									viewed = true;
									break;
								case 22:
									showChangePasswordDialog(getString(R.string.error_message_password_not_compliant));
									viewed = true;
									break;
                            }
							if(viewed) {
								break;
							} else {
								Log.d("CDALOG", "ERROR: " + e.getMessage());
								handleErrorResponse(serverResponse);
								continue;
							}
						}
					} catch (Exception e2) {
						Log.d("CDALOG", "ERROR: " + e2.getMessage());
						handleErrorResponse(serverResponse);
					} finally {
						unlockOrientation();
					}
				}
				break;
			case "StoreCompanies":
				Log.d("CDALOG", "STORE COMPANIES response:" + serverResponse);
				ThemeStorage.setTheme(getApplicationContext(), app.state.serverInfo);
				openMainActivity();
				break;
			case "InsertAttachmentFavourites":
				Log.d("CDALOG", "INSERT_ATTACHMENT_FAVOURITES response:" + serverResponse);
				try {
					// Only a successful reply resets the changed-star flags; either way the step
					// counts as done.
					if(SyncResponseParser.isResponseOk(serverResponse)) {
						//Set not changed
						AttachmentDataSource.resetStarChangedAttachments();
					} else {
						Log.e("CDALOG", "Error synchronizing favourites attachments changes");
					}
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "InsertAttachmentRevision":
				Log.d("CDALOG", "INSERT_ATTACHMENT_REVISION response:" + serverResponse);
				try {
					// ATID is upper-cased to find the version that was sent. Status 1 keeps it as
					// synced and, for a local-only version, merges in the server's copy; any other
					// status deletes it.
					JSONObject dataObject = new JSONObject(serverResponse).getJSONObject(
							"DATA");
					//Get AttachmentVersion
					AttachmentVersion sentVersion = RequestManager.getInstance().getAttachmentVersion(
							dataObject.getString("ATID").toUpperCase());
					//If the insert was rejected, just remove the attachmentVersion from
					// database
					//Else fill attachmentVersion with returned attachment
					if (sentVersion.status == 1) {
						sentVersion.isSync = true;
						AttachmentVersionDataSource.insertOrUpdateAttachmentVersion(
								sentVersion);
						if (sentVersion.onlyLocal) {
							AttachmentVersionDataSource.updateLocalVersionToGeneral(
									sentVersion,
									AttachmentVersion.fromJSON(dataObject));
						}
					} else {
						//attachmentVersion insert was rejected by server remove from db
						AttachmentVersionDataSource.deleteAttachmentVersion(
								sentVersion.avid);
					}

					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "InsertDocumentStatistics":
				Log.d("CDALOG", "INSERT_DOCUMENT_STATISTICS response:" + serverResponse);
				try {
					if(SyncResponseParser.isResponseOk(serverResponse)) {
						// Statistics are deleted only after the server accepts them.
						DocStatDataSource.deleteAllDocStat();
					} else {
						Log.e("CDALOG", "Error sending document statistics");
					}

					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "InsertUpdateMeetingNotes":
				Log.d("CDALOG", "INSERT_UPDATE_MEETING_NOTES response:" + serverResponse);
				try {
					// Unsynced notes are written back locally only after a successful reply; the
					// step counts as done either way.
					if(SyncResponseParser.isResponseOk(serverResponse)) {
						//Set notes sync
						if(RequestManager.getInstance().getUnsyncedNotes() != null) {
							NoteDataSource.insertOrUpdateNoteList(RequestManager.getInstance().getUnsyncedNotes());
						}
					} else {
						Log.e("CDALOG", "Error synchronizing notes");
					}
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "InsertConversationMessage":
				Log.d("CDALOG", "INSERT_CONVERSATION_MESSAGE response:" + serverResponse);
				try {
					if(SyncResponseParser.isResponseOk(serverResponse)) {
						//Set messages sync
						if(RequestManager.getInstance().getUnsyncedMessages() != null) {
							ConversationMessageDataSource.insertOrUpdateConversationMessageList(
									RequestManager.getInstance().getUnsyncedMessages());
						}
					} else {
						Log.e("CDALOG", "Error synchronizing conversation messages");
					}
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (Exception e) {
					Log.d("CDALOG", "ERROR: " + e.getMessage());
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			// Token registration failures are only logged; this reply doesn't call
			// onResponseReceived.
			case "RegisterAppleDeviceForPush":
				if(!SyncResponseParser.isResponseOk(serverResponse)) {
					Log.w("CDALOG", "Error synchronizing firebase token");
				}
				break;
			// Marks the uploaded attachment as synced by the DATA.ATID of the reply. Only JSON
			// errors are caught, and they are reported as a failed step.
			case "UploadAttachment":
				Log.d("CDALOG", "UPLOAD_ATTACHMENT response:" + serverResponse);
				try {
					JSONObject jsonResponse = new JSONObject(serverResponse);
					JSONObject uploadedFile = jsonResponse.getJSONObject("DATA");
					String attachmentId = uploadedFile.getString("ATID");

					AttachmentDataSource.setAttachmentSynch(attachmentId);
					//LAST ACTION
					if(RequestManager.getInstance().onResponseReceived(commandProcessed, true)) {
						openMainActivity();
					}
				} catch (JSONException e) {
					//ERROR
					Log.e("CDALOG", String.format("UPLOAD_ATTACHMENT response error: %s", e.getMessage()));
					RequestManager.getInstance().onResponseReceived(commandProcessed, false);
				}
				break;
			case "CheckDevice":
				Log.d("CDALOG", "CHECK DEVICE response:" + serverResponse);
				// A missing DATA or RETVAL is taken to mean a server without this check and is
				// only logged. Example: RETVAL 3 gives 3 % 2 == 1 and disables the device, while
				// RETVAL 2 is ignored.
				try {
					//try to parse retval if not present or not numeric we suppose server version doesn't have the API
					JSONObject responseJson = new JSONObject(serverResponse);
					JSONObject jsonData = responseJson.getJSONObject("DATA");
					//if the RETVAL is an ODD number the device is locked
					int retval = jsonData.getInt("RETVAL");
					if (retval % 2 == 1) {
						showDeviceDisabled();
					}
				} catch (JSONException e) {
					Log.d(this.getClass().getSimpleName(), "Failed to parse CHECK_DEVICE response or API not enabled due to server version");
				}
				break;
			// Unknown commands get a toast, and the orientation and loading dialog are released so
			// the form is usable again.
			default:
				Log.d("CDALOG", "Unrecognized command: " + commandProcessed);
				Toast.makeText(this, getString(R.string.message_unrecognize_command), Toast.LENGTH_LONG).show();
				unlockOrientation();
				
				//Dismiss the loading dialog if exists
				RequestManager.getInstance().dismissLoadingDialog();
				break;
		}
	}

	/**
	 * Forwards results to AdalAuthenticator when AuthManager reports isAzureAd, so its sign-in can
	 * complete.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(AuthManager.getInstance().isAzureAd()) {
			AdalAuthenticator.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back drops the secure store and ends the process instead of returning to a previous screen.
	 */
	@Override
	public void onBackPressed() {
		if(app != null) {
			app.secureStore = null;
		}
		finish();
		System.exit(0);
	}

	/**
	 * Tapping the background clears focus from the username, which starts a lookup through
	 * onFocusChange. Other views carry an ACTION:VALUE tag, of which only NEWSERVER and
	 * SELECTSERVER are acted on.
	 */
	@Override
	public void onClick(View v) {
		if(v.equals(activityBackground)) {
			if(usernameEditText.hasFocus()) {
				usernameEditText.clearFocus();
			}
		} else {
			try {
				String[] splitted = v.getTag().toString().split(":");
				String action = splitted[0];
				String value = splitted[1];
				if (action != null && value != null) {
					switch (action) {
						case "NEWSERVER":
							ibSettingsClick(null);
							break;
						case "SELECTSERVER":
							ibChooseServerClick(null);
							break;
						default:
							Log.e("CDALOG", "No action taken LoginActivity onClick " + splitted[0]);
							break;
					}
				}
			} catch (Exception e) {
				Log.e("CDALOG", "ERROR:" + e.getMessage());
			}
		}
	}

	/**
	 * The setup runs only when the application and its state exist. State is reset and the
	 * encryption key initialised first. Fingerprint support is then probed: BiometricAuthHelper on
	 * P and up, lock screen and hardware on M to O, and none below M. The window flags are set
	 * before initViews calls setContentView, as requestWindowFeature requires, and the server list
	 * is loaded first because initViews reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (App) this.getApplication();
		if(app != null && app.state != null) {
			app.state.resetState();
			app.setCurrentActivity(this);
			initEncryptionKey();
			//Check if this is an activity first launch or came from a relaunch
			if(savedInstanceState != null) {
				//We can use instanceState
				fingerprintSupported = savedInstanceState.getBoolean("FINGERPRINT_SUPPORT");
				username = savedInstanceState.getString("arg_username");
				password = savedInstanceState.getString("arg_password");
			}
			if (fingerprintSupported) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					BiometricAuthHelper bHelper = new BiometricAuthHelper(this);
					if (!bHelper.isBiometricAvailable()) {
						fingerprintSupported = false;
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
						fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
						// A null keyguard service doesn't rule fingerprint out; an unsecured lock
						// screen does.
						if (keyguardManager == null || keyguardManager.isKeyguardSecure()) {
							if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
								fingerprintSupported = false;
							}
						} else {
							fingerprintSupported = false;
						}
					} else {
						fingerprintSupported = false;
					}
				}
			}
			app.migrateInstalledVersion();
			super.onCreate(savedInstanceState);

			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			//Load serverInfo list
			loadServerList();
			//Check the device on the stored servers
			if(ensurePermission(Manifest.permission.READ_PHONE_STATE, 2)) {
				//We can check now
				checkServerAddresses();
			}
			// Read before initViews, because the lookup it starts reaches handlePrincipalResponse,
			// which checks this flag.
			loggedOut = getIntent().getBooleanExtra("IS_LOGOUT", false);

			initViews();

			//Apply custom font
			FontApplier.applyFont(this, findViewById(R.id.layoutContainer), "fonts/Lato-Regular.ttf");
		}
	}

	/**
	 * Ends the app when a dialog is dismissed while deviceNotEnabled is set.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		if(deviceNotEnabled) {
			finish();
			System.exit(0);
		}
	}

	/**
	 * Only records the failure; errorCode reaches loginUser through onProgress.
	 */
	@Override
	public void onError(Exception e) {
		errorCode = true;
		Log.d("CDALOG", String.valueOf(e.getMessage()));
	}

	@Override
	public void onFinish() {
		// no-op
	}

	/**
	 * Losing focus on the username starts a fresh lookup when online, unless one is already
	 * pending; offline, it only adjusts the password fields.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v.equals(usernameEditText) && !hasFocus && !performingPrincipalID) {
			if(isOnline()) {
				haveToLogin = true;
				attemptLogin(false);
			} else {
				updatePasswordVisibility();
			}
		}
	}

	/**
	 * Code 0 re-runs the fingerprint check. Code 2 runs the device check when granted and
	 * otherwise explains the denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 0: {
				checkFingerprints();
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkServerAddresses();
				} else {
					PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(
							getSupportFragmentManager(),"denied");
				}
				return;
			}
			// An empty result array from a cancelled request counts as denied.
			// fingerprintSupported then makes checkFingerprints stop after its permission checks.
			case 6: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length <= 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(
							getSupportFragmentManager(), "denied");
					fingerprintSupported = false;
				}
				checkFingerprints();
				return;
			}
			default:
				break;
		}
	}

	/**
	 * On each resume the theme is applied and the login button shown only with a secure store, the
	 * close button otherwise. The version is shown, the inactivity timeout read, and fingerprint
	 * login offered.
	 */
	@Override
	public void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
		applyTheme();
		if(app.secureStore == null) {
			loginButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		} else {
			loginButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}

		try{
			String versionCDA = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
			tvAppVersion.setText(getString(R.string.app_version, versionCDA));
		} catch(Exception e) {
			Log.e("CDALOG", "Error writing version number");
		}
		app.state.appVersion = VersionUtils.getAppVersionName(this);
		app.lastPausedTime = null;
		// The timeout is kept as a string preference and parsed to minutes; the resource default
		// applies when it is unset.
		app.sessionTimeoutMinutes = Integer.parseInt(preferences.getString(
				"key_inactivity_logout_time", getString(R.string.pref_inactivity_logout_time_default)));
		checkFingerprints();
	}

	/**
	 * Keeps fingerprint support and the field texts for recreation. The saved password text can be
	 * the ten-bullet placeholder, which onCreate restores into password.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Add the loaded state variables to the bundle
		bundle.putBoolean("FINGERPRINT_SUPPORT", fingerprintSupported);
		if(usernameEditText != null && StringUtils.isValid(usernameEditText.getText().toString())) {
			bundle.putString("arg_username", usernameEditText.getText().toString());
		}
		if(passwordEditText != null && StringUtils.isValid(passwordEditText.getText().toString())) {
			bundle.putString("arg_password", passwordEditText.getText().toString());
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onStop() {
		RequestManager.getInstance().dismissLoadingDialog();
		super.onStop();
	}

	/**
	 * Servers ServerVersionChecker accepts for 3.7.9 get the in-app recovery dialog; others open
	 * the web recovery page in a browser. An address containing /ap loses its last path segment
	 * before PasswordRecovery/PasswordRecoveryRequest is appended, so base/ap/svc becomes
	 * base/ap/PasswordRecovery/PasswordRecoveryRequest.
	 */
	public void recoverPasswordClick(View v) {
		if(selectedServer.serverAddress != null && !selectedServer.serverAddress.isEmpty()) {
			if(ServerVersionChecker.isVersionSupported("3.7.9")) {
				RecoverPasswordDialog dialog = RecoverPasswordDialog.newInstance();
				dialog.show(getSupportFragmentManager(), "password_recovery");
			} else {
				String passwordForgotUrl;
				if(selectedServer.serverAddress.contains("/ap")) {
					String apLocation = selectedServer.serverAddress.substring(0,selectedServer.serverAddress.lastIndexOf("/"));
					passwordForgotUrl = String.format("%s/%s", apLocation, "PasswordRecovery/PasswordRecoveryRequest");
				} else {
					passwordForgotUrl = String.format("%s/%s", selectedServer.serverAddress, "PasswordRecovery/PasswordRecoveryRequest");
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(passwordForgotUrl));
				startActivity(browserIntent);
			}
		}
		else
		{
			Toast.makeText(app, getString(R.string.label_no_server_selected_recover_password), Toast.LENGTH_SHORT).show();
		}
	}
}
