/*
 * Asks the user to confirm identity by fingerprint, unlocking a keystore AES cipher, and reports
 * the result to the hosting CdaBaseActivity through onStatus with the target number and a
 * "COMMAND:MESSAGE" status string. Below Android P it inflates its own layout and drives
 * FingerprintAuthHandler. From P on it builds a system BiometricPrompt, returns no view, and
 * drives BiometricAuthHelper. newInstance fills the arguments that onCreate reads, and
 * onCreateView prepares the cipher and the prompt. onResume then starts a fresh attempt each time,
 * and onPause cancels it.
 */
package com.dornetix.cda.Dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Helpers.BiometricAuthHelper;
import com.dornetix.cda.Helpers.FingerprintAuthHandler;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda3.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Acts as the listener for both the pre-P fingerprint handler and the P-and-later biometric
 * helper, so onAuthSucceeded and onAuthFailed serve both paths.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintRequestDialog extends PriorityDialogFragment implements View.OnClickListener, FingerprintAuthHandler.FingerprintListener, BiometricAuthHelper.AuthCallback {


    private String username;
    private String connectionName;
    private String serverGuid;
    private String pid;
    /**
     * Not used for any decision here, only passed back unchanged in every onStatus call so the
     * activity can tell which request a status answers.
     */
    private int target;
    /**
     * These view fields are assigned only below Android P; from P on they stay null and the P
     * branch does not touch them.
     */
    private View usePasswordButton;
    private View cancelButton;
    private ImageView stateIcon;
    private TextView stateText;
    private TextView usernameView;
    private TextView serverView;
    /**
     * Wrapped in the CryptoObject handed to whichever API runs, tying the authentication to this
     * keystore key.
     */
    private Cipher cipher;
    private FingerprintAuthHandler fingerprintHelper;
    private BiometricAuthHelper biometricHelper;
    /**
     * Created only from P on; it runs the prompt's negative-button callback and is passed to
     * BiometricAuthHelper.authenticate.
     */
    private ExecutorService executor;
    private BiometricPrompt prompt;

    /**
     * Replaced by every newInstance call and cleared when that dialog is destroyed; show()
     * displays this dialog rather than the object show is called on.
     */
    private static FingerprintRequestDialog instance;

    public FingerprintRequestDialog() {
    }

    /**
     * Creating a new dialog replaces the static instance even if an older one is still showing.
     */
    public static FingerprintRequestDialog newInstance(int target, String connectionName, String username, String serverGuid, String pid) {
        instance = new FingerprintRequestDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putString("USERNAME", username);
        args.putString("CONNECTION_NAME", connectionName);
        args.putString("SERVER_GUID", serverGuid);
        args.putString("PID", pid);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance, not this, to the base class's showDefault.
        this.showDefault(instance, manager, tag);
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        // Calls DialogFragment.show directly, skipping the show override above.
        super.show(manager, tag);
    }

    @Override
    public void onDestroy() {
        // A later newInstance may already have replaced instance; clearing it only when it is this
        // keeps the newer dialog reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Missing keys leave target at 0 and the strings at null.
            target = args.getInt("TARGET");
            username = args.getString("USERNAME");
            connectionName = (String) args.getString("CONNECTION_NAME");
            serverGuid = (String) args.getString("SERVER_GUID");
            pid = (String) args.getString("PID");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // Hides the title bar and makes the window background transparent so only the layout's own
        // drawing shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            view = inflater.inflate(R.layout.dialog_fingerprint_request, container, false);

            usePasswordButton = view.findViewById(R.id.bFRDUsePassword);
            // Tags use "COMMAND:MESSAGE" and are split in onClick: USEPASSWORD is forwarded to the
            // activity, while CANCEL only closes the dialog.
            usePasswordButton.setTag("USEPASSWORD:CANCEL");
            cancelButton = view.findViewById(R.id.bFRDCancel);
            cancelButton.setTag("CANCEL:CANCEL");

            stateIcon = (ImageView) view.findViewById(R.id.ivFingerprintState);
            stateText = (TextView) view.findViewById(R.id.tvFingerprintState);

            usernameView = (TextView) view.findViewById(R.id.tvFPUsername);
            serverView = (TextView) view.findViewById(R.id.tvFPServer);
        } else {
            // A single worker thread, so the prompt's negative-button callback runs off the UI
            // thread.
            executor = Executors.newSingleThreadExecutor();
            // Shows connectionName and username as two subtitle lines; the negative button carries
            // the use-password label and calls onPasswordRequested.
            prompt = new BiometricPrompt.Builder(getActivity())
                    .setTitle(getString(R.string.userAccess_low))
                    .setSubtitle(connectionName + "\n" + username)
                    .setDescription(getString(R.string.label_touch_sensor))
                    .setNegativeButton(getString(R.string.label_use_password), executor, this::onPasswordRequested)
                    .build();
        }

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The key name is serverGuid followed by pid, for example "abc" and "7" give "abc7".
            // If setup fails, cipher is null and onResume reports a failure and dismisses.
            KeystoreHelper.initCipherWithKeystore(cipher, String.format("%s%s", serverGuid, pid));
        } catch (Exception ex) {
            Log.e("CDALOG", "Error initializing cipher: " + ex.getMessage());
            cipher = null;
        }
        // From P on, view is still null here, so the fragment adds no layout of its own.
        return view;
    }

    @Override
    public void onPause() {

        // Stops the running scan when the dialog leaves the foreground; onResume creates a new
        // helper and starts again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (fingerprintHelper != null)
                fingerprintHelper.cancelAuthentication();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (biometricHelper != null) {
                biometricHelper.cancel();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cipher setup failed in onCreateView, so the code reports a failure and closes instead of
        // authenticating.
        if (cipher != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                usernameView.setText(username);
                serverView.setText(connectionName);
                usePasswordButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
                FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                // The handler gets the state views and this dialog as its listener, which brings
                // the result back to onAuthSucceeded or onAuthFailed.
                fingerprintHelper = new FingerprintAuthHandler(getActivity(), fingerprintManager, stateIcon, stateText, this);
                fingerprintHelper.authenticate(new FingerprintManager.CryptoObject(cipher));
            } else {
                // Android Pie and above use the new Biometric APIs
                biometricHelper = new BiometricAuthHelper(getContext(), this);
                // The executor created in onCreateView is handed over together with the prompt
                // built there.
                biometricHelper.authenticate(prompt, new BiometricPrompt.CryptoObject(cipher), executor);
            }

        } else {
            Log.e("CDALOG", "Cipher is null!");
            ((CdaBaseActivity) getActivity()).onStatus(target, "FINGERPRINTFAILED:FAILED"); // send a callback to activity with required status
            this.dismiss();
        }
    }

    /**
     * Reached from either helper after a successful scan; sends FINGERPRINTSUCCESS:DONE with the
     * target, then closes.
     */
    @Override
    public void onAuthSucceeded() {
        ((CdaBaseActivity) getActivity()).onStatus(target, "FINGERPRINTSUCCESS:DONE"); // send callback to activity with required status
        dismiss();
    }

    @Override
    public void onAuthFailed() {
        ((CdaBaseActivity) getActivity()).onStatus(target, "FINGERPRINTFAILED:FAILED"); // send a callback to activity with required status
        dismiss();
    }

    /**
     * Like the pre-P use-password button, sends the use-password status to the activity and
     * closes the dialog.
     */
    private void onPasswordRequested(DialogInterface dialogInterface, int which) {
        // The prompt calls this on its executor's thread; the activity's views need the UI thread.
        final CdaBaseActivity activity = (CdaBaseActivity) getActivity();
        activity.runOnUiThread(() -> activity.onStatus(target, "USEPASSWORD:CANCEL")); // send callback to activity with required status
        dismissDialog();
    }

    /**
     * Public way to close the dialog; onPasswordRequested uses it after posting the status.
     */
    public void dismissDialog() {
        this.dismiss();
    }


    /**
     * Example: tag "USEPASSWORD:CANCEL" gives command "USEPASSWORD", which hits default, so the
     * whole tag goes to onStatus and the dialog closes. "CANCEL:CANCEL" closes without telling the
     * activity. A tag with no colon makes split[1] throw, which is logged and leaves the dialog
     * open.
     */
    @Override
    public void onClick(View view) {
        try {
            String tag = view.getTag().toString();
            String[] split = tag.split(":");
            String command = split[0];
            String message = split[1];
            if (command != null && message != null) {
                switch (command) {
                    case "CANCEL":
                        dismiss();
                        break;
                    default:
                        ((CdaBaseActivity) getActivity()).onStatus(target, tag); // send callback to activity with required status
                        dismiss();
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error FingerprintRequestDialog onClick: " + ex.getMessage());
        }
    }

}
