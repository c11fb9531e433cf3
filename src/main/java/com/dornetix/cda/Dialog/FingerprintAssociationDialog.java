/*
 * Shows a fingerprint prompt and reports the user's answer to the hosting CdaBaseActivity as
 * onStatus(target, status). Status is an action and a repeat flag joined by a colon. newInstance
 * stores the target and mode as arguments and keeps a static reference to the newest instance.
 * show passes that reference to showDefault, while showDialog does the plain DialogFragment show.
 * onCreateView tags the buttons, and onClick reads the tag. Click listeners are attached in
 * onResume.
 */
package com.dornetix.cda.Dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda3.R;

public class FingerprintAssociationDialog extends PriorityDialogFragment implements View.OnClickListener {
    private int target;
    private TextView messageText, positiveButton, negativeButton;
    private CheckBox dontAgainCheckBox;
    private boolean associate;

    private static FingerprintAssociationDialog instance;

    public static FingerprintAssociationDialog newInstance(int target, boolean associate) {
        // Every call replaces the static instance, and show always uses that newest one.
        instance = new FingerprintAssociationDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putBoolean("ASSOCIATE", associate);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance, not this, so calling show on an older object shows the
        // latest dialog.
        showDefault(instance, manager, tag);
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onClick(View v) {
        try {
            // Tags have the form action:condition, set in onCreateView. A tag without a colon
            // throws, and the catch below logs it.
            String[] tag = v.getTag().toString().split(":");
            String action = tag[0];
            String cond = tag[1];
            if (action != null && cond != null) {
                String status;
                switch (action) {
                    case "OK":
                        // For example, associate mode with the box checked gives ASSOCIATEFP:STOP,
                        // and settings mode unchecked gives OPENSETTINGS:AGAIN.
                        status = String.format("%s:%s", associate ? "ASSOCIATEFP" : "OPENSETTINGS", dontAgainCheckBox.isChecked() ? "STOP" : "AGAIN");
                        ((CdaBaseActivity) getActivity()).onStatus(target, status);
                        dismiss();
                        break;
                    case "NOT":
                        // The negative answer always means CONTINUELOGIN, whatever the mode.
                        status = String.format("CONTINUELOGIN:%s", dontAgainCheckBox.isChecked() ? "STOP" : "AGAIN");
                        ((CdaBaseActivity) getActivity()).onStatus(target, status);
                        dismiss();
                        break;

                }
            }
        } catch (Exception e) {
            // A failed click, such as a host that is not a CdaBaseActivity, is only logged and the
            // dialog stays open.
            Log.e("CDALOG", "FingerprintAssociationDialog onClick error: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first
        Bundle args = getArguments();
        if (args != null) {
            target = args.getInt("TARGET");
            associate = args.getBoolean("ASSOCIATE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fingerprint_association, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A zero ColorDrawable is fully transparent, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dontAgainCheckBox = (CheckBox) view.findViewById(R.id.cdFADDontAgain);
        messageText = (TextView) view.findViewById(R.id.tvFADMessage);
        if (associate) {
            messageText.setText(getString(R.string.message_associate_fingerprint));
        } else {
            messageText.setText(getString(R.string.message_may_associate_fingerprint));
        }
        positiveButton = (TextView) view.findViewById(R.id.bFADPositive);
        // Associate mode asks yes or no; the other mode offers OK or not now.
        positiveButton.setText(getString(associate ? R.string.label_yes : R.string.label_OK));
        positiveButton.setTag("OK:OK");
        negativeButton = (TextView) view.findViewById(R.id.bFADNegative);
        negativeButton.setText(getString(associate ? R.string.label_no : R.string.label_not_now));
        negativeButton.setTag("NOT:NOW");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }
}
