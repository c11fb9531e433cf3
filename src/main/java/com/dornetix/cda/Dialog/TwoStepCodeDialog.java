/*
 * Asks for a verification code, either a two-step code or an SMS OTP depending on the OTP_REQUEST
 * argument, and hands it to the hosting activity. A TextWatcher copies the field into the public
 * code on each change. The OK button and the Enter key copy code into state.loginMessage and call
 * StatusListener.onStatus with target and the OK button's tag. The resend link asks RequestManager
 * for a new OTP or two-step code and shows a snackbar. newInstance and newOtpInstance each replace
 * the static instance that show passes to showDefault.
 */
package com.dornetix.cda.Dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class TwoStepCodeDialog extends PriorityDialogFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener {

    private static TwoStepCodeDialog instance = null;

    private int target;
    /**
     * True only for dialogs created by newOtpInstance; it selects the message text and which
     * resend request is made.
     */
    private boolean otpRequest;

    private EditText codeField;
    private View okButton;

    /**
     * Public, and also filled by onTextChanged; OK and Enter read the field directly only when
     * StringUtils.isValid rejects this value.
     */
    public String code;

    /**
     * Anchor view for the resend snackbar.
     */
    private RelativeLayout boxLayout;

    public TwoStepCodeDialog() {
        // Required empty public constructor
    }


    public static TwoStepCodeDialog newInstance(int target)
    {
        instance = new TwoStepCodeDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Like newInstance, it replaces the static instance that show() queues.
     */
    public static TwoStepCodeDialog newOtpInstance(int target)
    {
        instance = new TwoStepCodeDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putBoolean("OTP_REQUEST", true);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        super.show(fragmentManager, tag);
    }

    @Override
    public void onClick(View view) {
        try
        {
            switch (view.getId())
            {
                case R.id.bTwoStepCodeOk:
                {
                    String cmd = view.getTag().toString();

                    try
                    {
                        Activity activity = getActivity();

                        // Unlike TwoStepCodeAppDialog, the code is stored without trimming.
                        if(!StringUtils.isValid(code)) {
                            code = codeField.getText().toString();
                        }
                        ((App)activity.getApplication()).state.loginMessage = code;

                        ((StatusListener)activity).onStatus(target, cmd);

                    }
                    catch (Exception e)
                    {
                        Log.e("CDALOG", "Error passing command from TwoStepCodeDialog" + e.getMessage());
                    }

                    // Dismisses whether or not forwarding succeeded.
                    dismiss();
                }
                break;
                
                // The resend request is made with a null argument, and the snackbar appears right
                // away rather than after the request completes.
                case R.id.tvResendCode:
                {
                    if (otpRequest) {
                        RequestManager.getInstance().sendOtpViaSms(null);
                    } else {
                        RequestManager.getInstance().sendTwoStepCode(null);
                    }

                    Snackbar snackbar = Snackbar.make(boxLayout, getString(R.string.code_resend), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                break;
            }
        }
        catch (Exception ignored)
        {
            Log.d("CDALOG", "ERROR:" + ignored.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
        {
            target = args.getInt("TARGET");
            // Defaults to false, so dialogs created by newInstance ask for the two-step code.
            otpRequest = args.getBoolean("OTP_REQUEST", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.dialog_two_step_code_request, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        //Design display components
        TextView title = view.findViewById(R.id.tvTwoStepCodeTitle);
        title.setBackgroundColor(ThemeStorage.getAccentColor());
        boxLayout = view.findViewById(R.id.rlBoxTwoStepCodeRequest);

        TextView message = view.findViewById(R.id.tvTwoStepCodeMessage);
        if (otpRequest) {
            message.setText(getString(R.string.message_insert_OTP));
        } else {
            message.setText(getString(R.string.label_insert_verification_code));
        }

        codeField = view.findViewById(R.id.etTwoStepCode);
        // Registers this dialog as TextWatcher so that code follows the typed text.
        codeField.addTextChangedListener(this);
        codeField.setOnKeyListener(this);

        okButton = view.findViewById(R.id.bTwoStepCodeOk);
        okButton.setOnClickListener(this);

        TextView resend = view.findViewById(R.id.tvResendCode);
        resend.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER)
        {
            // Key down and other actions are consumed but ignored; the code is submitted only on
            // ACTION_UP, once per press, and the dialog stays open.
            if(event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            if(!StringUtils.isValid(code)) {
                code = codeField.getText().toString();
            }

            Activity activity = getActivity();
            ((App)activity.getApplication()).state.loginMessage = code;

            ((StatusListener)activity).onStatus(target, okButton.getTag().toString());
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reads the text from the field instead of charSequence; both hold the same text at this
        // point.
        code = codeField.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // not required
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // not required
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag){
        showDefault(instance, fragmentManager, tag);
    }
}
