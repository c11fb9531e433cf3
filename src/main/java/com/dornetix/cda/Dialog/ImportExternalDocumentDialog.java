/*
 * Reports the outcome of importing a file by showing its name with a success or error label. On
 * success it also offers a checkbox that turns off the upload instruction prompt. The file name
 * and outcome travel in the arguments Bundle from newInstance to onCreate, which also prepares a
 * preferences editor. onCreateView builds the text and wires the checkbox to
 * saveInstructionPreference, and the dismiss button closes the dialog through onClick.
 */
package com.dornetix.cda.Dialog;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dornetix.cda3.R;

public class ImportExternalDocumentDialog extends PriorityDialogFragment implements View.OnClickListener {

    private static ImportExternalDocumentDialog instance;

    private String fileName;
    private boolean imported;

    /**
     * Stays null unless key_ask_instruction_upload_file already exists in the default preferences;
     * in that case saveInstructionPreference writes nothing.
     */
    private SharedPreferences.Editor prefsEditor;

    public ImportExternalDocumentDialog() {
    }

    public static ImportExternalDocumentDialog newInstance (String fileName, boolean imported) {
        instance = new ImportExternalDocumentDialog();

        Bundle args = new Bundle();
        args.putString("filename", fileName);
        args.putBoolean("isimported", imported);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Stores the inverse of the checkbox: checking it writes false to
     * key_ask_instruction_upload_file. apply writes asynchronously.
     */
    private void saveInstructionPreference(CompoundButton buttonView, boolean isChecked) {
        if (prefsEditor != null) {
            prefsEditor.putBoolean("key_ask_instruction_upload_file", !isChecked);
            prefsEditor.apply();
        }
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        super.show(fragmentManager, tag);
    }

    /**
     * Only a view tagged DISMISS:DISMISS closes the dialog; dismissAllowingStateLoss avoids an
     * exception after the activity has saved its state. A view without a tag throws here, and the
     * exception is caught and logged.
     */
    @Override
    public void onClick(View view) {

        try {
            String dismiss = view.getTag().toString();
            if(dismiss.equals("DISMISS:DISMISS"))
            {
                dismissAllowingStateLoss();
            }
        } catch (Exception ignored) {
            Log.e("CDALOG", "Error dismissing guide dialog: " + ignored.getMessage());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
        {
            fileName = args.getString("filename");
            imported = args.getBoolean("isimported");
        }

        // getActivity is dereferenced directly, so this needs the fragment to be attached when
        // onCreate runs.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (preferences.contains("key_ask_instruction_upload_file")) {
            prefsEditor = preferences.edit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_import_external_document, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView txtFlyer = view.findViewById(R.id.tvMessageFileCreatedImportExternalDocumentDialog);
        // For example, with imported true and fileName report.pdf, the text is the success label
        // followed by " (report.pdf)".
        txtFlyer.setText(String.format("%s (%s)", imported ? getString(R.string.label_import_file_ok) : getString(R.string.label_import_file_errore), fileName));

        // A failed import hides the instruction section, so the checkbox and its listener are
        // active only on success.
        if (!imported) {
            View layout = view.findViewById(R.id.layout_instruction_import_external_document);
            layout.setVisibility(View.GONE);
        } else {
            CheckBox checkBox = view.findViewById(R.id.checkInstructionImportExternalDialog);
            checkBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> saveInstructionPreference(buttonView, isChecked));
        }

        View closeBtn = view.findViewById(R.id.tvDismissButton);
        closeBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        showDefault(instance, fragmentManager, tag);
    }
}
