/*
 * Dialog fragment that collects a connection name, a connection type and an address, and hands the
 * filled-in ServerInfo to the hosting ServerSelectionActivity. newInstance stores the ServerInfo
 * both in the arguments bundle and in a static field that show passes to showDefault. onCreate
 * reads the ServerInfo back, and onCreateView binds the views and listeners. Both the submit
 * button and the keyboard's Go/Done action reach the same validation in onClick. Submission is
 * ignored when no ServerInfo was supplied, and it shows the error view when name or address fails
 * StringUtils.areValid.
 */
package com.dornetix.cda.Dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.dornetix.cda.Activity.ServerSelectionActivity;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

public class AddServerDialog extends PriorityDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Holds the most recently created instance; show hands this field to showDefault rather than
     * the instance show is called on.
     */
    private static AddServerDialog mInstance;
    private Spinner connectionTypeSpinner;
    private TextInputEditText connectionNameInput;
    private TextInputEditText urlInput;
    private TextView errorView;
    private ServerInfo serverInfo;
    private TextView submitButton;

    public static AddServerDialog newInstance(ServerInfo serverInfo){
        mInstance = new AddServerDialog();
        Bundle args = new Bundle();
        // With a null argument no key is stored, so onCreate reads null and every later submit
        // returns early without adding a server.
        if (serverInfo!=null)
            args.putSerializable("ServerInfo", serverInfo);

        mInstance.setArguments(args);
        return mInstance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        // Goes straight to the superclass show, skipping the showDefault path that the overridden
        // show uses.
        super.show(fragmentManager, tag);
    }

    /**
     * @param et the editText to read
     * @return a trimmed String with the text currently inside the editText
     */
    public String readText(TextInputEditText et) {
        // A null field yields an empty string instead of an exception, leaving the decision to
        // StringUtils.areValid.
        String text = "";
        if (et != null) {
            text = et.getText().toString().trim();
        }
        return text;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.dialogAddServerAnnulla: {
                dismiss();
                break;
            }
            case R.id.dialogAddServerSubmit:{
                // Without a ServerInfo there is nothing to fill in, so the tap is dropped silently
                // and the error view is not shown.
                if( serverInfo==null ) return;
                // The error is hidden first so that it only shows when this attempt fails
                // validation.
                errorView.setVisibility(View.GONE);

                String name = readText(connectionNameInput);
                String url = readText(urlInput);
                String type = connectionTypeSpinner.getSelectedItem().toString();

                if(StringUtils.areValid(name, url)) {
                    serverInfo.label = name;
                    // The selected spinner item text is prepended to the URL with no separator, so
                    // the spinner entry acts as the address prefix.
                    serverInfo.serverAddress = type + url;
                    ((ServerSelectionActivity)getActivity()).addServer(serverInfo);

                    dismiss();
                }else
                    //Name and Address can't be empty.
                    errorView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment arguments are restored by the framework when the fragment is recreated, so
        // serverInfo survives configuration changes.
        if(getArguments()!=null)
            serverInfo= (ServerInfo)getArguments().getSerializable("ServerInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_server, container, false);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        TextView titleView = rootView.findViewById(R.id.tvAddServerTitle);
        titleView.setBackgroundColor(ThemeStorage.getAccentColor());

        connectionTypeSpinner = rootView.findViewById(R.id.dialogAddServerConnectionType);
        connectionNameInput = rootView.findViewById(R.id.dialogAddServerConnectionName);
        urlInput = rootView.findViewById(R.id.dialogAddServerURL);
        // Each listener is attached only when its view exists in the layout, so an absent view
        // simply leaves that action unwired.
        if(urlInput != null) {
            urlInput.setOnEditorActionListener(this);
        }
        TextView cancelButton = rootView.findViewById(R.id.dialogAddServerAnnulla);
        if(cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        submitButton = rootView.findViewById(R.id.dialogAddServerSubmit);
        if(submitButton != null) {
            submitButton.setOnClickListener(this);
        }
        errorView = rootView.findViewById(R.id.dialogAddServerError);
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the Go and Done actions submit; other IME actions such as Next fall through
        // untouched.
        if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_DONE) {
            ((CdaBaseActivity)getActivity()).hideKeyboard(textView);
            // Reusing performClick sends keyboard submission through the same validation and
            // dismissal as the button.
            submitButton.performClick();
        }
        // Returning false lets the editor still run its default handling of the action.
        return false;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Passes the static mInstance, not necessarily this object.
        showDefault(mInstance, fragmentManager, tag);
    }
}
