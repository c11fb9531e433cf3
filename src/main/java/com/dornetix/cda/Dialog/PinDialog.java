/*
 * Shows a PIN dialog in two modes chosen by the MODIFY argument. In unlock mode the entered PIN is
 * checked against the stored hash; the dialog then dismisses and starts an offline guest session,
 * but only when it is shown over LoginActivity. In modify mode the current PIN is checked if one
 * exists, the new PIN and its confirmation are validated, and the new hash is saved on the
 * principal, in the local database and in the offline user store. onCreate reads pid and the
 * stored PIN from app.state.localData. onCreateView hides the fields that the mode and the stored
 * PIN make unnecessary.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

public class PinDialog extends PriorityDialogFragment implements View.OnClickListener
{
    /**
     * Set by newInstance and passed to showDefault by show, so show displays the most recently
     * built dialog.
     */
    private static PinDialog instance;
    private boolean modifyPin;

    private RelativeLayout rootLayout;
    private TextInputLayout enterPinLayout;
    private TextInputLayout newPinLayout;
    private TextInputLayout confirmPinLayout;
    private App app;

    /*The user's current pin, if there is one*/
    private String pin;
    private String pid;

    private void hideKeyboard()
    {
        // Does nothing when there is no input service or no focused view.
        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(im != null)
        {
            View focused = getActivity().getCurrentFocus();
            if(focused != null)
            {
                im.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    public static PinDialog newInstance(boolean modify)
    {
        instance = new PinDialog();

        Bundle args = new Bundle();
        args.putBoolean("MODIFY", modify);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void showDialog(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }


    /**
     * Only the OK and skip views have this listener, and the skip view gets it only in modify
     * mode.
     */
    @Override
    public void onClick(View v)
    {
        /*First close the keyboard if it open*/
        hideKeyboard();

        /*Then handle pin actions*/
        switch (v.getId())
        {
            case R.id.tvPinSkip:
                dismiss();
                break;
            case R.id.tvPinOk:
                // Trimmed, so surrounding spaces do not count against the digits-only check.
                String enteredPin = enterPinLayout.getEditText().getText().toString().trim();

                /*If the local user's pin is not empty, we have check the entered value against it*/
                if (!StringUtils.isBlank(pin) && (StringUtils.isBlank(enteredPin) || !enteredPin.matches("[0-9]+") || !pin.equals(app.secureStore.hashPasswordForPid(pid, enteredPin))))
                {
                    Snackbar.make(rootLayout, getString(R.string.wrong_pin), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (modifyPin)
                {
                    /*Get the two new pins*/
                    String newPin = newPinLayout.getEditText().getText().toString().trim();
                    String confirmNewPin = confirmPinLayout.getEditText().getText().toString().trim();
                    // The minimum length is read from app.state.pageSize; if it is 4, a new PIN of
                    // "123" is rejected.
                    int minPinChars  = app.state.pageSize;

                    if (newPin.length() < minPinChars)
                    {
                        Snackbar.make(rootLayout, getString(R.string.wrong_new_pin_lenght, minPinChars), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    /*Reject empty, non numerical, unconfirmed or unchanged pins*/
                    if (StringUtils.isBlank(newPin) || !newPin.matches("[0-9]+") || !newPin.equals(confirmNewPin) || (!StringUtils.isBlank(pin) && pin.equals(app.secureStore.hashPasswordForPid(pid, newPin))))
                    {
                        Snackbar.make(rootLayout, getString(R.string.wrong_new_pin), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Needs a non-null app.state.principal. The same hash goes to the principal,
                    // the local database and the saved offline user, so all three agree.
                    app.state.principal.pin = app.secureStore.hashPasswordForPid(pid, newPin);
                    PrincipalDataSource.updatePrincipal(app.state.principal);

                    app.state.localData.pin = app.state.principal.pin;
                    app.secureStore.saveOfflineUser(getActivity(), app.state.localData);

                    this.dismiss();
                }
                else
                {
                    // In unlock mode over any other activity, OK does nothing and the dialog stays
                    // open.
                    if (getActivity() instanceof LoginActivity)
                    {
                        this.dismiss();
                        // The guest flag is set before startOfflineSession runs.
                        app.state.isGuest = true;
                        ((LoginActivity)getActivity()).startOfflineSession();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = App.getInstance();
        PrincipalLocalData localData = app.state.localData;
        // Dereferences localData without a check, so app.state.localData must be set before this
        // dialog is created.
        pid = localData.pid;
        pin = localData.pin;

        Bundle args = this.getArguments();
        if(args != null)
        {
            modifyPin = args.getBoolean("MODIFY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_pin, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        rootLayout = (RelativeLayout) view.findViewById(R.id.rlPinDialog);

        TextView pinTitle = (TextView) view.findViewById(R.id.tvPinTitle);
        pinTitle.setBackgroundColor(ThemeStorage.getAccentColor());

        enterPinLayout = (TextInputLayout) view.findViewById(R.id.etEnterPin);
        newPinLayout = (TextInputLayout) view.findViewById(R.id.etNewPin);
        confirmPinLayout = (TextInputLayout) view.findViewById(R.id.etConfirmNewPin);

        /*If there is no current user pin, you need only define one*/
        if (app.state.localData == null || StringUtils.isBlank(app.state.localData.pin))
        {
            enterPinLayout.setVisibility(View.GONE);
        }

        /*The new pin fields are only needed when modifying the pin*/
        if (!modifyPin)
        {
            newPinLayout.setVisibility(View.GONE);
            confirmPinLayout.setVisibility(View.GONE);
        }
        TextView pinOk = (TextView) view.findViewById(R.id.tvPinOk);
        pinOk.setOnClickListener(this);

        TextView pinSkip = (TextView) view.findViewById(R.id.tvPinSkip);

        /*You can always skip the change pin dialog, but not the unlock pin one*/
        if (modifyPin)
        {
            pinSkip.setVisibility(View.VISIBLE);
            pinSkip.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        showDefault(instance, manager, tag);
    }
}
