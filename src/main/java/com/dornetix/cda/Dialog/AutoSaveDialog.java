/*
 * Lets the user switch automatic saving on or off for the current document. The dialog shows a
 * title in the accent colour and a switch, and its confirm button passes the switch state to the
 * current DocumentActivity and closes. newInstance keeps the new dialog in a static field that
 * show passes to showDefault, while showDialog uses the plain DialogFragment show.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda3.R;

public class AutoSaveDialog extends PriorityDialogFragment implements View.OnClickListener{

    private static AutoSaveDialog instance;
    private Switch autoSaveSwitch;
    public static AutoSaveDialog newInstance() {
        instance= new AutoSaveDialog();
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tvConfirmAutoSave:
                // The current activity must be a DocumentActivity, or this cast throws.
                DocumentActivity ma = (DocumentActivity)App.getInstance().getCurrentActivity();
                ma.setAutoSave(autoSaveSwitch.isChecked());
                dismiss();
                break;
            default:
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.dialog_auto_save, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back closes the dialog without calling setAutoSave.
        setCancelable(true);
        TextView tvTitle = dialog.findViewById(R.id.tvAutoSaveTitle);
        tvTitle.setBackgroundColor(ThemeStorage.getAccentColor());
        autoSaveSwitch = dialog.findViewById(R.id.sAutoSave);
        View view = dialog.findViewById(R.id.tvConfirmAutoSave);
        view.setOnClickListener(this);
        return dialog;
    }


    @Override
    public void show(FragmentManager fm, String tag) {
        showDefault(instance, fm, tag);

    }
}
