/*
 * Lets the user request a password recovery by username. Tapping recover hides the keyboard,
 * validates the field, and sends the request through RequestManager with this dialog as the
 * callback. onTaskStart, onError and onProgress then handle the result. On success the form is
 * replaced by a check-email panel; otherwise the activity shows the error and unlockOrientation
 * undoes the updateOrientation call made in onTaskStart.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

/**
 * Requests password recovery for a username. It must be hosted by LoginActivity, because onTaskStart
 * and onProgress cast the activity to it.
 */
public class RecoverPasswordDialog extends PriorityDialogFragment implements View.OnClickListener, SyncCallback {

    /**
     * Set by newInstance and passed to showDefault by show.
     */
    private static RecoverPasswordDialog instance;
    private TextInputLayout usernameInput;
    private TextView recoverButton;
    private View separator;
    private LinearLayout bodyLayout;
    private LinearLayout checkEmailLayout;

    /**
     * Reset in onTaskStart and set by onError. It is passed to loginUser with the response.
     */
    private boolean hasError = false;

    public RecoverPasswordDialog() {
    }

    @Override
    public void showDialog(FragmentManager supportFragmentManager, String tag) {
        super.show(supportFragmentManager, tag);
    }

    public static RecoverPasswordDialog newInstance() {
        instance = new RecoverPasswordDialog();
        return instance;
    }

    /**
     * Static helper that hides the soft keyboard through the window token of the given view, so
     * that view must be attached to a window.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_recover_password, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View titleDrawer = rootView.findViewById(R.id.rlTitleRecoverPassword);
        titleDrawer.setBackgroundColor(ThemeStorage.getAccentColor());

        this.usernameInput = rootView.findViewById(R.id.etRecoverPasswordUsername);
        separator = rootView.findViewById(R.id.vRecoverPasswordSeparator);
        bodyLayout = rootView.findViewById(R.id.llRecoverPasswordBody);
        checkEmailLayout = rootView.findViewById(R.id.llRecoverPasswordCheckEmail);

        ImageView ivClose = rootView.findViewById(R.id.ivCloseRecoverPassword);
        ivClose.setOnClickListener(this);

        recoverButton = rootView.findViewById(R.id.bRecoverPassword);
        recoverButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showDefault(instance, manager, tag);
    }

    @Override
    public void onTaskStart() {
        ((LoginActivity)getActivity()).updateOrientation();
        hasError = false;
    }

    @Override
    public void onProgress(String response, String tag) {
        // The loading dialog is dismissed first, whatever the outcome.
        RequestManager.getInstance().dismissLoadingDialog();

        Log.e("CDALOG", "RECOVER PASSWORD response:" + response);

        CdaBaseActivity loginActivity = (LoginActivity) getActivity();

        // A forced device deletion short-circuits, so loginUser is not called and the error path
        // runs. loginUser returning true is treated as a successful recovery request.
        boolean isLogged = !loginActivity.isForceDeleteDevice(response) && loginActivity.loginUser(response, tag, hasError);
        if(isLogged) {
            // Success hides the input body, the separator and the button, and shows only the
            // check-email panel.
            bodyLayout.setVisibility(View.GONE);
            checkEmailLayout.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            recoverButton.setVisibility(View.GONE);
        }
        else {
            // Failure: the activity displays the error and releases the orientation set in
            // onTaskStart.
            loginActivity.handleErrorResponse(response);
            loginActivity.unlockOrientation();
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception e) {
        hasError = true;
        // String.valueOf turns a null exception message into the text "null" before logging.
        Log.d("CDALOG", String.valueOf(e.getMessage()));
    }


    @Override
    public void onClick(View view) {
        // The keyboard is hidden whichever of the two views was clicked.
        hideKeyboard(getActivity(), this.usernameInput);
        switch (view.getId()) {
            case R.id.bRecoverPassword:
                String usernameInput = this.usernameInput.getEditText().getText().toString();
                // A blank or whitespace-only username shows an error on the field and sends
                // nothing. Otherwise the error is cleared and the username is sent as typed,
                // without trimming.
                if(StringUtils.isBlank(usernameInput.trim())) {
                    this.usernameInput.setError(getString(R.string.error_username_required));
                }
                else {
                    this.usernameInput.setError(null);
                    RequestManager.getInstance().requestPasswordRecovery(getActivity(), this, usernameInput);
                }
                break;
            case R.id.ivCloseRecoverPassword:
                // The close icon dismisses the dialog without sending a request.
                dismiss();
                break;
        }
    }

}
