/*
 * Shows a non-cancelable notice that the session token expired, tinted with the theme accent
 * color; pressing OK calls App.logout and closes it. One shared instance from getInstance and the
 * tokenDialogShowing flag stop repeated show calls from stacking copies until dismiss clears the
 * flag.
 */
package com.dornetix.cda.Dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda3.R;

/**
 * This is a simple dialog box for displaying the Token Expired notification.
 */

public class TokenExpiredDialog extends PriorityDialogFragment implements View.OnClickListener {

    private static TokenExpiredDialog instance;
    /**
     * Set by show and cleared by dismiss; on the shared instance it gates show.
     */
    private boolean tokenDialogShowing = false;

    public TokenExpiredDialog() {
    }

    /**
     * Creates the shared dialog on first use and returns that same one on later calls.
     */
    public static TokenExpiredDialog getInstance(){
        if (instance == null)
            instance = new TokenExpiredDialog();
        return instance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Checks the shared instance's flag, so a second show while it is up does nothing.
        if(!instance.tokenDialogShowing) {
            this.tokenDialogShowing = true;
            this.showDefault(instance, manager, tag);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the flag on this dialog and on the shared one, so the next show goes through even
        // if it is called on a different object.
        this.tokenDialogShowing = false;
        if (instance != null)
            instance.tokenDialogShowing = false;
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.dialog_token_expired, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside touches cannot close it; only the OK button does.
        setCancelable(false);

        TextView headline = (TextView) view.findViewById(R.id.tvTokenExpiredTitle);
        TextView okButton = (TextView) view.findViewById(R.id.tvTokenExpiredOk);

        okButton.setOnClickListener(this);

        // set accent colors
        headline.setBackgroundColor(ThemeStorage.getAccentColor());
        okButton.setTextColor(ThemeStorage.getAccentColor());

        return view;
    }

    @Override
    public void onClick(View view) {
        try {

            switch (view.getId()) {
                case R.id.tvTokenExpiredOk:
                    App.getInstance().logout();
                    break;
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        } finally {
            // Placed in finally, so the dialog closes even when logout throws.
            dismiss();
        }
    }

}
