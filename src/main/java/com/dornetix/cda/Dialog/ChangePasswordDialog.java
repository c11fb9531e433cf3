/*
 * Collects the old, new and confirmation passwords, checks them locally, then sends the change to
 * the server and handles the reply. onClick validates the fields in order: required, matching the
 * stored plain password, different from the old one, confirmed, then the password policy.
 * changePassword hashes both passwords and passes them through RequestManager with this dialog as
 * the SyncCallback, so the reply arrives in onProgress. A clean reply logs the user out. Error
 * codes 1 and 22 each open a fresh dialog built by newInstance, whose ERROR argument onResume
 * shows in errorLabel. onCreate must fill app and onResume must set the submit button's tag before
 * onClick can work.
 */
package com.dornetix.cda.Dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordDialog extends PriorityDialogFragment implements View.OnClickListener, SyncCallback
{
    /**
     * Each newInstance call overwrites this, and show hands this field rather than the current
     * object to showDefault, so show displays the most recently built dialog.
     */
    private static ChangePasswordDialog instance;

    private String username;
    private String errorMessage;

    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;

    private TextView errorLabel;
    private View submitButton;

    /**
     * Both public password fields are filled from the text fields during the CHANGE click, before
     * validation finishes.
     */
    public String oldPassword;
    public String newPassword;

    private App app;

    /**
     * USERNAME and ERROR are read back in onCreate; a null or empty error leaves the label hidden
     * in onResume.
     */
    public static ChangePasswordDialog newInstance(String username, String error)
    {
        instance = new ChangePasswordDialog();

        Bundle bundle = new Bundle();

        bundle.putString("USERNAME", username);
        bundle.putString("ERROR", error);

        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Calls the parent show directly, so this path skips the showDefault handling used by the
     * overridden show.
     */
    @Override
    public void showDialog(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }

    /**
     * Dereferences app.state.principal.pid, so a null principal throws here; the exception reaches
     * the catch in onClick, which dismisses the loading dialog. The plain and hashed forms of both
     * passwords are sent together.
     */
    public void changePassword(String oldPassword, String newPassword)
    {
        final String mdpChiffre = app.secureStore.hashPasswordForPid(app.state.principal.pid, newPassword);
        String mdpActuelChiffre = app.secureStore.hashPasswordForPid(app.state.principal.pid, oldPassword);
        RequestManager.getInstance().changePassword(getActivity(), this, oldPassword, mdpActuelChiffre, newPassword, mdpChiffre);
    }

    @Override
    public void onTaskStart()
    {

    }

    /**
     * If data carries a non-empty ERRORS array, or app.logout() throws, data is parsed as
     * {"ERRORS":[{"error_code":n}]}. Otherwise the user is logged out. The command argument is not
     * used.
     */
    @Override
    public void onProgress(String data, String command)
    {
        Log.d("CDALOG", "CHANGE PASSWORD response:" + data);

        try
        {
            // hasErrors returns false for data that is not JSON, so such a reply goes straight to
            // logout.
            if (hasErrors(data))
            {
                throw new Exception("ERRORS");
            }
            app.logout();
        }
        catch (Exception e)
        {
            // Closes the loading indicator before any replacement dialog or error handling runs.
            RequestManager.getInstance().dismissLoadingDialog();
            try
            {
                JSONArray rootArray = new JSONObject(data).getJSONArray("ERRORS");
                // Handles every entry, so a reply with both codes 1 and 22 opens two new dialogs;
                // any other code is skipped and no message is shown.
                for(int i=0; i<rootArray.length(); i++)
                {
                    JSONObject errorObj = rootArray.getJSONObject(i);

                    switch (errorObj.getInt("error_code"))
                    {
                        case 1:
                            // Keeps the same username and passes the localized message as ERROR,
                            // which the new dialog's onResume puts in its errorLabel.
                            ChangePasswordDialog newDialog = ChangePasswordDialog.newInstance(username, getString(R.string.error_message_wrong_old_password));
                            newDialog.show(getFragmentManager(), "changePassword");
                            break;
                        case 22:
                            ChangePasswordDialog newDialog2 = ChangePasswordDialog.newInstance(username, getString(R.string.error_message_password_not_compliant));
                            newDialog2.show(getFragmentManager(), "changePassword");
                            break;
                        default:
                            break;
                    }
                }
            }
            catch (Exception e2)
            {
                /*This would go with a very unexpected error (garbled json response)*/
                Log.d("CDALOG", "ERROR: " + e2.getMessage() );
                ((CdaBaseActivity)getActivity()).handleErrorResponse(data);
            }
        }
    }

    /**
     * Returns true only for a JSON object with a non-empty ERRORS array:
     * {"ERRORS":[{"error_code":1}]} gives true, while {"ERRORS":[]} or a plain "OK" gives false.
     */
    static boolean hasErrors(String data)
    {
        try
        {
            JSONArray errors = new JSONObject(data).optJSONArray("ERRORS");
            return errors != null && errors.length() > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public void onError(Exception e)
    {

    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void onClick(View v)
    {
        try {
            // The tag "CHANGE:PASSWORD" splits into action CHANGE and content PASSWORD. A tag with
            // no colon makes infos[1] throw, and a missing tag throws on toString; both are caught
            // below.
            String[] infos = v.getTag().toString().split(":");
            String action = infos[0];
            String content = infos[1];

            if (action == null || content == null) {
                return;
            }
            switch (action) {
                case "CHANGE":
                    /*Validating the
                    * - old password
                    * - new password field
                    * - confirm password field
                    * */
                    oldPassword = oldPasswordLayout.getEditText().getText().toString();
                    if(oldPassword.isEmpty()) {
                        oldPasswordLayout.setError(getString(R.string.error_field_required));
                        return;
                    } else  {
                        oldPasswordLayout.setError(null);
                    }

                    newPassword = newPasswordLayout.getEditText().getText().toString();
                    if(newPassword.isEmpty()) {
                        newPasswordLayout.setError(getString(R.string.error_field_required));
                        return;
                    } else {
                        newPasswordLayout.setError(null);
                    }
                    String confirmPassword = confirmPasswordLayout.getEditText().getText().toString();
                    if(confirmPassword.isEmpty()) {
                        confirmPasswordLayout.setError(getString(R.string.error_field_required));
                        return;
                    } else {
                        confirmPasswordLayout.setError(null);
                    }

                    // Compares the typed text with the plain pwd held on the principal; this check
                    // is skipped when there is no principal.
                    if(app.state.principal != null && !oldPassword.equals(app.state.principal.pwd)) {
                        oldPasswordLayout.setError(getString(R.string.error_message_wrong_password));
                        return;
                    } else {
                        oldPasswordLayout.setError(null);
                    }
                    // Reusing the old password is reported with the same not-compliant message the
                    // server's code 22 uses.
                    if(newPassword.equals(oldPassword)) {
                        newPasswordLayout.setError(getString(R.string.error_message_password_not_compliant));
                        return;
                    } else {
                        newPasswordLayout.setError(null);
                    }
                    if(!newPassword.equals(confirmPassword)) {
                        confirmPasswordLayout.setError(getString(R.string.error_message_password_differs));
                        return ;
                    } else {
                        confirmPasswordLayout.setError(null);
                    }
                    // validate returns an int code, mapped here as 1 too short, 2 needs lowercase,
                    // 3 needs uppercase, 4 needs a number, 5 needs a special character and 6 too
                    // many repetitions. Any other code leaves error empty, so the password is
                    // accepted.
                    if (app.state.passwordPolicy != null)
                    {
                        String error = "";
                        switch (app.state.passwordPolicy.validate(newPassword))
                        {
                            case 6:
                                error = getString(R.string.message_error_password_too_many_repetitions);
                                break;
                            case 1:
                                error = getString(R.string.message_error_password_too_short);
                                break;
                            case 3:
                                error = getString(R.string.message_error_password_need_uppercase);
                                break;
                            case 2:
                                error = getString(R.string.message_error_password_need_lowercase);
                                break;
                            case 4:
                                error = getString(R.string.message_error_password_need_number);
                                break;
                            case 5:
                                error = getString(R.string.message_error_password_need_special_char);
                                break;
                        }

                        if (error != null && !error.isEmpty())
                        {
                            newPasswordLayout.setError(error);
                            return;
                        } else {
                            newPasswordLayout.setError(null);
                        }
                    }
                    // Reached only after every local check has passed and each field error has
                    // been cleared.
                    changePassword(oldPassword, newPassword);
                    break;
            }
            Log.e("CDALOG", "No action taken change password onClick " + infos[0]);
        }
        catch (Exception e)
        {
            // Any failure during the click, including a bad tag or the request call, is logged and
            // the loading dialog is dismissed.
            Log.e("CDALOG", "ERROR:" + e.getMessage());
            RequestManager.getInstance().dismissLoadingDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onClick and changePassword both read app, so this must run before any click.
        app = App.getInstance();
        Bundle args = this.getArguments();
        if(args != null)
        {
            username = args.getString("USERNAME");
            errorMessage = args.getString("ERROR");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_change_password, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* Set the title background color on creation*/
        View tvCPTitle = view.findViewById(R.id.changePasswordTitleLabel);
        // Gives the title bar the theme's primary color.
        tvCPTitle.setBackgroundColor(ThemeStorage.getPrimaryColor());

        oldPasswordLayout = view.findViewById(R.id.etCPOldPassword);
        newPasswordLayout = view.findViewById(R.id.etCPNewPassword);
        confirmPasswordLayout = view.findViewById(R.id.etCPConfirmPassword);

        errorLabel = view.findViewById(R.id.tvCPErrorStrings);
        submitButton = view.findViewById(R.id.bChangePassword);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Shows the server message carried over by newInstance; otherwise the label stays
        // INVISIBLE, so it still takes up its space in the layout.
        if (errorMessage != null && !errorMessage.isEmpty())
        {
            errorLabel.setText(errorMessage);
            errorLabel.setVisibility(View.VISIBLE);
        } else {
            errorLabel.setText("");
            errorLabel.setVisibility(View.INVISIBLE);
        }

        // onClick parses this tag, and "CHANGE" must match its switch case; the tag and listener
        // are reapplied on every resume.
        submitButton.setTag("CHANGE:PASSWORD");
        submitButton.setOnClickListener(this);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        showDefault(instance, manager, tag);
    }
}
