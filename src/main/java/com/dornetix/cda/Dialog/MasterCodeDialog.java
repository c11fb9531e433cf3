/*
 * Shows a small dialog with one code field and an OK button. Each edit copies the field's text
 * into the public code field. Pressing OK hides the keyboard and saves that code as the app
 * state's pending action. It then passes the pressed view's tag to the hosting activity's
 * StatusListener as a command, together with the target value, and dismisses. On dismissal a
 * DismissListener is notified: the fragment found by tag when target is 2, otherwise the activity.
 * createWithTarget stores its arguments in a bundle that onCreate reads back.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class MasterCodeDialog extends PriorityDialogFragment implements TextWatcher, View.OnClickListener
{
    public interface DismissListener{
        void onDismissed();
    }
    /**
     * Holds the last instance built by createWithTarget; show hands this instance to showDefault.
     */
    private static MasterCodeDialog currentInstance;
    private EditText codeField;
    public String code;
    private String targetTag;
    /**
     * the target of this dialog, 2 the parent is a Fragment, otherwise the parent is an Activity
     */
    private int target;

    public static MasterCodeDialog createWithTarget(int target,String targetTag){
        currentInstance = new MasterCodeDialog();
        Bundle b = new Bundle();
        b.putInt("TARGET",target);
        // A null tag is stored as an empty string, which onDismiss treats as having no fragment to
        // notify.
        b.putString("TARGETTAG",targetTag == null ? "" : targetTag);
        currentInstance.setArguments(b);
        return currentInstance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager,tag);
    }

    @Override
    public void onClick(View v) {
        try{
            //hiding the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
        }catch (Exception e){
            Log.e("CDALOG","Error dismiss keyboard:" + e.getMessage());
        }
        try{
            // The command is the clicked view's tag; a view with no tag throws here, the error is
            // logged, and the dialog still closes in finally.
            String command = v.getTag().toString();
            //informing the parent of the command to execute
            try{
                App app = (App) getActivity().getApplication();
                // Set before onStatus is called, so the code is already in the app state when the
                // parent handles the command.
                app.state.pendingAction = this.code;
                ((StatusListener)getActivity()).onStatus(target,command);

            }catch (Exception e){
                Log.e("CDALOG","Error passing command from MasterCodeDialog" + e.getMessage());
            }
        }catch(Exception e){
            Log.d("CDALOG","ERROR:" + e.getMessage());
        } finally {
            // Dismissing in finally closes the dialog even when the command could not be
            // delivered.
            this.dismiss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (target == 2) {
                if(targetTag!=null){
                    if(!targetTag.isEmpty()) {
                        // The fragment is looked up through the activity's fragment manager; it is
                        // skipped if none has this tag or it does not implement DismissListener.
                        Fragment targetFragment = getActivity().getSupportFragmentManager().findFragmentByTag(targetTag);
                        if(targetFragment instanceof DismissListener)
                            ((DismissListener)targetFragment).onDismissed();
                    }
                }
            } else {
                if (getActivity() instanceof DismissListener)
                    ((DismissListener) getActivity()).onDismissed();
            }
        }catch (Exception e){
            Log.e("CDALOG","Error invoking dismiss action on master code dialog listener");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text is read from the field rather than from s; code stays null until the first
        // edit.
        code = codeField.getText().toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b =getArguments();
        if(b!=null){
            // getInt returns 0 when the key is missing, which counts as an activity target.
            target = b.getInt("TARGET");
            targetTag = b.getString("TARGETTAG");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_master_code_request, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView)rootView.findViewById(R.id.tvMasterCodeTitle)).setBackgroundColor(ThemeStorage.getAccentColor());

        codeField = (EditText) rootView.findViewById(R.id.etMasterCode);
        codeField.addTextChangedListener(this);

        rootView.findViewById(R.id.bMasterCodeOk).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        showDefault(currentInstance,fragmentManager,tag);
    }
}
