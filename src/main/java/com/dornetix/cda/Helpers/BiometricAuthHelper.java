/*
 * Wraps the platform BiometricPrompt (API 28 and up) and a keystore key per user. The static
 * methods create, check, test and delete that key through KeystoreHelper, logging failures and
 * returning false. An instance checks availability in authenticate, starts the prompt with itself
 * as the callback and a fresh CancellationSignal, and posts success or failure to AuthCallback on
 * the main looper after a short delay. cancel sets the cancelled flag so the error the platform
 * reports for a cancelled prompt is not passed on as a failure, and shuts down the executor.
 */
package com.dornetix.cda.Helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.App;
import com.dornetix.cda.Models.PrincipalLocalData;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

@TargetApi(Build.VERSION_CODES.P)
public class BiometricAuthHelper extends BiometricPrompt.AuthenticationCallback {
    private final Context context;
    private final AuthCallback callback;
    private Handler handler;

    private CancellationSignal cancellationSignal;
    private ExecutorService executor;
    private boolean cancelled;

    public BiometricAuthHelper(Context context) {
        this(context, null);
    }

    public BiometricAuthHelper(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        // Results are posted through this main-looper handler so AuthCallback runs on the UI
        // thread; a current activity must exist when the helper is built.
        this.handler = new Handler(App.getInstance().getCurrentActivity().getMainLooper());
    }

    /**
     * True only when KeystoreHelper can initialize the cipher with the key stored under server
     * GUID followed by pid, e.g. "s1" and 7 give alias "s17"; a null user or any exception gives
     * false.
     */
    public static boolean areFingerprintsValid(Cipher cipher, PrincipalLocalData user) {
        if (user == null)
            return false;

        String alias = String.format("%s%s", user.serverGuid, user.pid);
        boolean ret = false;
        try {
            ret = KeystoreHelper.initCipherWithKeystore(cipher, alias);
        } catch (Exception e) {
            Log.e("CDALOG", "areFingerprintsValid: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Exceptions from key creation are logged and reported as false.
     */
    public static boolean createAssociation(PrincipalLocalData user) {
        boolean result = false;
        try {
            result = KeystoreHelper.createUserAuthKey(user.getKeyAlias(), true);
        } catch (Exception e) {
            Log.e("CDALOG", "createAssociationForUser: " + e.getMessage());
        }

        return result;
    }

    public static boolean deleteAssociation(PrincipalLocalData user) {
        boolean ret = false;
        try {
            ret = KeystoreHelper.deleteKey(String.format("%s%s", user.serverGuid, user.pid));
        } catch (Exception e) {
            Log.e("CDALOG", "deleteAssociation: " + e.getMessage());
        }
        return ret;
    }

    public static boolean isAssociated(PrincipalLocalData user) {

        return KeystoreHelper.hasKeystoreEntry(user.getKeyAlias());
    }

    /**
     * Returns false when the device has no secure lock screen or USE_BIOMETRIC isn't granted; in
     * every other case it returns true, whether or not a fingerprint sensor is reported.
     */
    public Boolean isBiometricAvailable() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PackageManager packageManager = context.getPackageManager();

        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            return true;

        return true;
    }

    public void authenticate(BiometricPrompt biometricPrompt,
                             BiometricPrompt.CryptoObject cryptoObject,
                             ExecutorService executorService) {
        // Stored before the availability check, so cancel shuts the executor down even when no
        // prompt was started.
        executor = executorService;
        if (!isBiometricAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        // Reset so errors from this new prompt are reported again after an earlier cancel.
        cancelled = false;

        biometricPrompt.authenticate(cryptoObject, cancellationSignal, executor, this);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            // Set before cancelling so the cancellation error the prompt then reports is dropped
            // in onAuthenticationError.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (!cancelled) {
            // Any error not caused by cancel reaches onAuthFailed 1600 ms later; single failed
            // attempts and help messages report nothing.
            handler.postDelayed(callback::onAuthFailed, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // Success is posted after 1300 ms; the AuthenticationResult and its crypto object are not
        // passed on.
        handler.postDelayed(callback::onAuthSucceeded, 1300);
    }

    @Override
    public void onAuthenticationFailed() {
    }

    public interface AuthCallback {
        void onAuthSucceeded();

        void onAuthFailed();
    }
}
