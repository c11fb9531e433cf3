/*
 * Runs an activity that either lists documents awaiting signature or, when started with
 * HAS_DETAIL, shows one attachment's signature detail with sign and verify buttons. Intent extras
 * give margins that position the panel and its up arrow. onResume then places the list or detail
 * fragment in containerSignature. Signing goes through a disclaimer, an optional SMS one-time code
 * and then a sign request, while verifying sends a single request. RequestManager replies reach
 * onProgress keyed by tag. onError only raises a flag that the next onProgress reports, and
 * onStatus handles the show-all link and the code step.
 */
package com.dornetix.cda.Dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Fragment.FileListFragment;
import com.dornetix.cda.Fragment.SignatureDetailFragment;
import com.dornetix.cda.Models.AttachmentCheckSignatureInfo;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

public class SignatureDocumentDialogActivity extends CdaBaseActivity implements View.OnClickListener, SyncCallback {

    private View mainLayout;
    private View arrowBackView;
    private boolean hasError;
    private String errorMessage;
    private View showAllView;
    private View signAttachmentView;
    private View verifyView;
    /**
     * Handed back unchanged as the TARGET result extra when the show-all link is tapped.
     */
    private int target;
    private boolean hasDetail;
    private String attachmentId;
    private View noSignatureView;
    private int topMargin = 0;
    private int rightMargin = 0;
    private boolean topOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();

        if (getIntent() != null) {
            topMargin = getIntent().getIntExtra("TOPMARGIN", -1);
            rightMargin = getIntent().getIntExtra("RIGHTMARGIN", -1);
            target = getIntent().getIntExtra("TARGET", 0);
            hasDetail = getIntent().getBooleanExtra("HAS_DETAIL", false);
            attachmentId = getIntent().getStringExtra("ATID");
        }

        // -1 marks a missing extra. Both margins missing centres the detail panel, and only the
        // top missing falls back to the status bar height. Example: TOPMARGIN absent and
        // RIGHTMARGIN 40 give topMargin equal to the status bar height and rightMargin 40.
        if (topMargin < 0 && rightMargin < 0) {
            topOnly = true;
        } else if (topMargin < 0) {
            topMargin = getStatusBarHeight();
        }

        // Only onError sets this flag and onProgress reads it; it is cleared here and after
        // onProgress has handled an error reply.
        hasError = false;

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the content fragment is placed only while the container
        // is still empty.
        if (getSupportFragmentManager().findFragmentById(R.id.containerSignature) != null) {
            return;
        }
        // Detail goes on the back stack so the back arrow's popBackStack can remove it; the list
        // is added without a back stack entry.
        if (hasDetail) {
            showSignatureDetail();
        } else {
            showUnsignedAttachments();
        }

    }

    private void showOtpDialog() {
        // onStatus handles the TWOSTEPCODEOK tag by reading the code from app.state.loginMessage
        // and submitting the signature with it.
        TwoStepCodeDialog otpDialog = TwoStepCodeDialog.newOtpInstance(1);
        otpDialog.show(getSupportFragmentManager(), "otpSignDialog");
    }

    private void startSigning() {
        // The loading indicator posted here is dismissed at the top of onProgress. When
        // app.state.isCollapsed is set, a code is first requested by SMS and the signature follows
        // from onStatus; otherwise the document is signed at once without a code.
        handler.post(createLoadingTask(getString(R.string.msg_processing_wait)));

        if (app.state.isCollapsed) {
            RequestManager.getInstance().sendOtpViaSms(this);
        } else {
            submitSignature(attachmentId, null);
        }
    }

    private void showSignatureDetail() {
        SignatureDetailFragment sf = SignatureDetailFragment.newInstance(attachmentId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.containerSignature, sf);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showUnsignedAttachments() {
        // With no unsigned attachments the empty-state text is shown and no fragment is added.
        if (AttachmentDataSource.countUnsignedAttachments() > 0) {

            FileListFragment fs = FileListFragment.newSignatureInstance(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.containerSignature, fs);
            transaction.commit();
        } else {
            noSignatureView.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {

        setContentView(R.layout.dialog_signature);
        Resources res = getResources();

        mainLayout = findViewById(R.id.signatureMainLayout);
        mainLayout.setOnClickListener(this);

        arrowBackView = findViewById(R.id.ivArrowBackDialogSignature);
        arrowBackView.setOnClickListener(this);

        // In landscape the container keeps its layout width but takes the full parent height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout mainContainer =
                    findViewById(R.id.llsignatureMainContainerDialog);
            int dialogWidth =
                    mainContainer.getLayoutParams().width;
            mainContainer.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        noSignatureView = findViewById(R.id.tvNoSignature);

        LinearLayout llContainer = findViewById(R.id.signatureDialogContainer);
        if (llContainer != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
            // Detail mode centres the panel when no margins were given; otherwise it sits size_10
            // below topMargin with a fixed size_12 right margin. List mode sits size_16 below
            // topMargin and uses rightMargin as given.
            if (hasDetail) {
                if (topOnly) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    params.topMargin = topMargin +
                            (int) res.getDimension(R.dimen.size_10);
                    params.rightMargin =
                            (int) res.getDimension(R.dimen.size_12);
                }
            } else {
                params.topMargin = topMargin +
                        (int) res.getDimension(R.dimen.size_16);
                params.rightMargin = rightMargin;
            }
        }

        View arrowUp =
                findViewById(R.id.signatureDialogArrowUp);
        if (arrowUp != null) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();

            // In detail mode the arrow sits (size_60 - size_12) less from the right edge than
            // rightMargin. Example: rightMargin 200, size_60 at 90 px and size_12 at 18 px give
            // 128.
            if (hasDetail) {
                params.rightMargin = rightMargin -
                        (int) res.getDimension(R.dimen.size_60) +
                        (int) res.getDimension(R.dimen.size_12);
            } else {
                params.rightMargin = rightMargin;
            }
        }

        showAllView =
                findViewById(R.id.tvSignatureShowAll);
        if (showAllView != null) {
            showAllView.setVisibility(hasDetail ? View.GONE : View.VISIBLE);
            showAllView.setOnClickListener(this);
        }

        // Sign and verify exist only in detail mode, so signAttachmentView and verifyView stay
        // null in list mode.
        LinearLayout buttons = findViewById(R.id.llButtonsSignature);
        if (buttons != null) {
            buttons.setVisibility(hasDetail ? View.VISIBLE : View.GONE);
            if (hasDetail) {
                signAttachmentView =
                        findViewById(R.id.tvSignAttachment);
                if (signAttachmentView != null) {
                    // app.state.currentAttachment must be non-null in detail mode; Sign shows only
                    // when that attachment needs a signature.
                    if (app.state.currentAttachment.needSignature) {
                        signAttachmentView.setVisibility(View.VISIBLE);
                        signAttachmentView.setOnClickListener(this);
                    } else {
                        signAttachmentView.setVisibility(View.GONE);
                    }
                }

                verifyView = findViewById(R.id.tvVerifySignatureAttachment);
                if (verifyView != null) {
                    verifyView.setOnClickListener(this);
                }
            }
        }
    }

    private void submitSignature(String attachmentId, String otp) {
        // A null otp selects the request without a code, used when the SMS step is skipped.
        if (otp == null) {
            RequestManager.getInstance().signDocument(this, attachmentId);
        } else {
            RequestManager.getInstance().signDocument(this, attachmentId, otp);
        }

    }

    /**
     * Usable only in detail mode, since signAttachmentView is assigned only there.
     */
    public void hideSignButton() {
        signAttachmentView.setVisibility(View.GONE);
    }

    /**
     * isSigner true switches to the signers view, with the back arrow shown and verify hidden;
     * false reverses that. Like hideSignButton, it needs the detail-mode views.
     */
    public void updateButtonVisibility(boolean isSigner) {
        if (arrowBackView != null) {
            arrowBackView.setVisibility(isSigner ? View.VISIBLE : View.GONE);

            // Sign stays hidden in signer view, once the current user has already signed, and when
            // no signature is needed.
            signAttachmentView.setVisibility(isSigner || app.state.currentAttachment.isSignedCurrentUser
                    || !app.state.currentAttachment.needSignature ? View.GONE : View.VISIBLE);
            verifyView.setVisibility(isSigner ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStatus(int status, String message) {
        // message must have the form TAG:param; without a colon parts[1] throws
        // ArrayIndexOutOfBoundsException. Only the tag is used.
        String[] parts = message.split(":");
        String tag = parts[0];
        String param = parts[1];

        switch (tag) {
            case "SHOWALLSIGNDOCS": {
                // Returns the target and the full message to the caller, then closes.
                Intent intent = new Intent();
                intent.putExtra("TARGET", status);
                intent.putExtra("TAG", message);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case "TWOSTEPCODEOK": {
                // The code is taken from shared state and cleared so it is used only once.
                String otp = app.state.loginMessage;
                app.state.loginMessage = "";
                submitSignature(attachmentId, otp);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onTaskStart() {
        // Each onProgress path later calls unlockOrientation, except a successful SendOTPViaSMS,
        // which leaves orientation as it is for the sign request that follows the code.
        updateOrientation();
    }

    @Override
    public void onProgress(String result, String tag) {

        // Dismisses the indicator posted by startSigning or the verify tap, whatever the outcome.
        handler.post(createDismissLoadingTask());

        // An earlier onError takes priority over any result; clearing the flag means the next
        // reply is judged on its own.
        if (hasError) {
            hasError = false;
            Log.d("CDALOG", String.valueOf(errorMessage));
            Toast.makeText(app, getString(R.string.message_null_resp), Toast.LENGTH_SHORT).show();
            unlockOrientation();
            return;
        } else if (result == null || result.isEmpty()) {
            Log.d("CDALOG", getString(R.string.message_null_resp));
            Toast.makeText(app, getString(R.string.message_null_resp), Toast.LENGTH_SHORT).show();
            unlockOrientation();
            return;
        }

        // hasError is always false from here on, since the true case returned above, so loginUser
        // always receives false.
        switch (tag) {
            case "SignDocument": {

                if (loginUser(result, tag, hasError)) {
                    Toast.makeText(app, getString(R.string.message_signature_ok), Toast.LENGTH_LONG).show();
                    // On success the attachment is marked signed both in memory and in
                    // AttachmentDataSource, Sign is hidden and the signer list reloads if the
                    // detail fragment is showing.
                    app.state.currentAttachment.isSignedCurrentUser = true;
                    signAttachmentView.setVisibility(View.GONE);
                    AttachmentDataSource.updateUnsignedAttachment(attachmentId);

                    SignatureDetailFragment sf = (SignatureDetailFragment)
                            getSupportFragmentManager().findFragmentById(R.id.containerSignature);
                    if (sf != null) {
                        sf.loadSigners();
                    }
                } else {
                    showGenericError(getString(R.string.message_signature_error));
                }
                unlockOrientation();
                break;
            }
            case "SendOTPViaSMS": {
                Log.d("CDALOG", result);
                if (loginUser(result, tag, hasError)) {
                    showOtpDialog();
                    Toast.makeText(app, getString(R.string.message_OTP_sent), Toast.LENGTH_LONG).show();
                } else {
                    showGenericError(getString(R.string.message_signature_error));
                    unlockOrientation();
                }
                break;
            }
            case "VerifySignature": {
                // Requires the detail fragment to be in the container, since sf is used directly
                // on success.
                SignatureDetailFragment sf = (SignatureDetailFragment)
                        getSupportFragmentManager().findFragmentById(R.id.containerSignature);

                if (loginUser(result, tag, hasError)) {
                    AttachmentCheckSignatureInfo info = AttachmentCheckSignatureInfo.fromJSON(result);
                    sf.showCheckResult(info.verified, info.convertListToString(), info.convertListTypeToString());
                } else {
                    showGenericError(getString(R.string.message_verify_error));
                }
                unlockOrientation();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the outer layout closes the activity; the show-all link reuses onStatus with a
        // message in the TAG:param form that it splits.
        if (v == mainLayout) {
            finish();
        } else if (v == showAllView) {
            onStatus(target, "SHOWALLSIGNDOCS:SHOWALLSIGNDOCS");
        } else if (v == signAttachmentView) {
            DisclaimerDialog dialog = DisclaimerDialog.newInstance("sign_disclaimer_sign");
            // Signing starts only once the disclaimer's dismiss listener fires.
            dialog.setDismissListener(() -> startSigning());
            dialog.show(getSupportFragmentManager(), "disclamer_dialog");
        }  else if (v == verifyView) {
            handler.post(createLoadingTask(getString(R.string.msg_processing_wait)));
            RequestManager.getInstance().verifySignature(this, attachmentId);
        } else if (v == arrowBackView) {
            // Restores the non-signer buttons before popping the back stack.
            updateButtonVisibility(false);
            getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onError(Exception e) {
        // Only records the failure; the user sees it when onProgress next runs.
        hasError = true;
        errorMessage = e.getMessage();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
    }
}
