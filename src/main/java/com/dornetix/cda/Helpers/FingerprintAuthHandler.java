/*
 * Drives one fingerprint authentication session and its on-screen indicator, and wraps
 * KeystoreHelper for the per-user keys behind it. authenticate starts the system scan with the
 * given CryptoObject, and the system then calls the four overrides. These set the icon and status
 * text and, after a short delay, tell the FingerprintListener the outcome. Errors and hints
 * schedule resetIndicatorTask to restore the idle look, success cancels that reset, and
 * cancelAuthentication marks the session so the error callback it triggers is ignored.
 */
package com.dornetix.cda.Helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda3.R;

import javax.crypto.Cipher;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintListener listener;
    private final Context context;
    private CancellationSignal cancellationSignal;
    /**
     * Set only by cancelAuthentication and cleared by each authenticate call;
     * onAuthenticationError reads it.
     */
    private boolean cancelled;
    /**
     * Restores the idle look with black text, the touch prompt and the plain icon. It is always
     * posted on statusView, so removeCallbacks on statusView cancels it.
     */
    private Runnable resetIndicatorTask = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(ContextCompat.getColor(context, R.color.black));
            statusView.setText(context.getString(R.string.label_touch_sensor));
            iconView.setImageResource(R.mipmap.ic_fp);
        }
    };

    public FingerprintAuthHandler(Context context, FingerprintManager manager, ImageView icon, TextView status, FingerprintListener listener) {
        this.context = context;
        fingerprintManager = manager;
        iconView = icon;
        statusView = status;
        this.listener = listener;
    }

    /**
     * True only when the cipher is initialised with the user's keystore key. Its alias is
     * serverGuid followed by pid, so serverGuid "g1" and pid 7 give "g17". Null localData, Android
     * below M, an invalidated key or any exception all give false.
     */
    public static boolean areFingerprintsValid(Cipher cipher, PrincipalLocalData localData) {
        if (localData == null) {
            return false;
        }
        boolean result = false;
        try {
            result = KeystoreHelper.initCipherWithKeystore(cipher,
                    String.format("%s%s",
                            localData.serverGuid,
                            localData.pid));
        } catch (Exception e) {
            Log.e("CDALOG", "areFingerprintsValid: " + e.getMessage());
        }

        return result;
    }

    /**
     * Passing true makes a newly enrolled fingerprint invalidate the key on Android N and later.
     * Any exception, including a null localData, is logged and gives false.
     */
    public static boolean createAssociationForUser(PrincipalLocalData localData) {
        boolean result = false;
        try {
            result = KeystoreHelper.createUserAuthKey(localData.getKeyAlias(), true);
        } catch (Exception e) {
            Log.e("CDALOG", "createAssociationForUser: " + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes the entry named serverGuid followed by pid; false only when the keystore call
     * throws.
     */
    public static boolean deleteAssociation(PrincipalLocalData localData) {
        boolean result = false;
        try {
            result = KeystoreHelper.deleteKey(String.format("%s%s",
                    localData.serverGuid,
                    localData.pid));
        } catch (Exception e) {
            Log.e("CDALOG", "deleteAssociation: " + e.getMessage());
        }

        return result;
    }

    public static boolean hasKeyEntry(PrincipalLocalData localData) {
        return KeystoreHelper.hasKeystoreEntry(localData.getKeyAlias());
    }

    private boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * With no sensor or no enrolled fingerprint this returns at once and the listener is never
     * called. A fresh signal and a cleared flag stop an earlier cancel from silencing this
     * session's errors.
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable())
            return;

        cancellationSignal = new CancellationSignal();
        cancelled = false;
        this.fingerprintManager.authenticate(cryptoObject,
                cancellationSignal,
                0,
                this,
                null);
        iconView.setImageResource(R.mipmap.ic_fp);
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            showError(errString);
            iconView.postDelayed(listener::onAuthFailed, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(context.getString(R.string.label_fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending reset so the success look stays until the listener is called 1300 ms
        // later.
        statusView.removeCallbacks(resetIndicatorTask);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(ContextCompat.getColor(context, R.color.fingerprint_success_color));
        statusView.setText(context.getString(R.string.label_fingerprint_recognized));

        iconView.postDelayed(listener::onAuthSucceeded, 1300);
    }

    /**
     * Removing before posting keeps a single pending reset, so the idle look returns 1600 ms after
     * the latest message.
     */
    private void showError(CharSequence error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(ContextCompat.getColor(context, R.color.fingerprint_warning_color));
        statusView.removeCallbacks(resetIndicatorTask);
        statusView.postDelayed(resetIndicatorTask, 1600);
    }

    public interface FingerprintListener {
        void onAuthSucceeded();

        void onAuthFailed();
    }
}
