/*
 * Shows a non-cancelable dialog with the disclaimer text that app.state.disclaimers holds for a
 * message key, and remembers for each key whether it should appear again. onCreate reads the key
 * from the arguments, then seeds or checks a boolean in the default shared preferences, where true
 * means show; a stored false makes the dialog dismiss itself at once. The checkbox wired in
 * onCreateView writes the inverted checked state back under the same key, and a dismissal notifies
 * an optional DismissListener.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda3.R;

public class DisclaimerDialog extends PriorityDialogFragment implements DialogInterface.OnDismissListener {
    /**
     * Disclaimer key from the "disclamer_message" argument; it selects both the displayed text and
     * the preference key.
     */
    private String message = null;
    private App app;
    private SharedPreferences preferences;
    /**
     * Created in onCreate only on the paths where the dialog stays open, and used by
     * savePreference on each checkbox change.
     */
    private SharedPreferences.Editor editor;
    private DismissListener dismissListener;
    /**
     * Last dialog built by newInstance; show passes this static reference to showDefault rather
     * than the receiving object.
     */
    private static DisclaimerDialog instance = null;


    /**
     * Save the user preference about disclaimer visibility
     *
     * @param compoundButton The button
     * @param isChecked      Whether the user asked not to show the disclaimer again
     */
    private void savePreference(CompoundButton compoundButton, boolean isChecked) {
        // The variable is inverted here because when "isChecked" is true the disclaimer shouldn't show up
        editor.putBoolean(app.state.disclaimers.getPreference(message), !isChecked);
        editor.apply();
    }

    private void onDismissButtonClick(View view) {
        dismiss();
    }


    public static DisclaimerDialog newInstance(String message) {
        // Each call replaces the static instance, so after a second newInstance a show on the
        // first dialog hands the second one to showDefault.
        DisclaimerDialog frag = instance = new DisclaimerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("disclamer_message", message);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public interface DismissListener {
        void onDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();
        if (getArguments() != null) {
            message = getArguments().getString("disclamer_message");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        if (message != null) {
            Disclamers disclamers = app.state.disclaimers;
            if (disclamers != null) {
                // The first time a key is seen, it is stored as true so the disclaimer appears;
                // after the user ticks the box, savePreference stores false and the next onCreate
                // for that key dismisses straight away.
                if (!preferences.contains(disclamers.getPreference(message))) {
                    editor = preferences.edit();
                    editor.putBoolean(app.state.disclaimers.getPreference(message), true);
                    editor.apply();
                } else {
                    if (!preferences.getBoolean(app.state.disclaimers.getPreference(message), true)) dismiss();
                    else editor = preferences.edit();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_disclamer, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps do not close it; the dismiss button is
        // the user's way out.
        setCancelable(false);

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessageDisclamerDialog);
        tvMessage.setText(app.state.disclaimers.getDisclamer(message));
        CheckBox checkVisibilityDisclamerDialog = (CheckBox) view.findViewById(R.id.checkVisibilityDisclamerDialog);
        checkVisibilityDisclamerDialog.setOnCheckedChangeListener((compoundButton, isChecked) -> savePreference(compoundButton, isChecked));

        view.findViewById(R.id.tvDismissButton).setOnClickListener(frame -> onDismissButtonClick(frame));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and runs after the base class has handled the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Goes through the base class's showDefault with the static instance, while showDialog
        // calls the plain DialogFragment show directly.
        showDefault(instance, manager, tag);
    }
}
