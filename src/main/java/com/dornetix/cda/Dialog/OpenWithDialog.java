/*
 * Asks whether an attachment should open inside the app or in an external app, then passes it to
 * the fragment set as this dialog's target. Either choice sets the shared app state's isSyncing
 * flag (false for in-app, true for external) before openAttachment runs. The dialog is dismissed
 * on every click. The attachment id travels in the ATID argument, so it survives recreation.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Fragment.AttachmentGridFragment;
import com.dornetix.cda.Fragment.FileListFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda3.R;

public class OpenWithDialog extends PriorityDialogFragment implements View.OnClickListener {

    private String attachmentId;

    private static OpenWithDialog instance;

    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cvOpenWithCda:
                // The flag is written before openAttachment, so anything that call reaches already
                // sees the choice.
                App.getInstance().state.isSyncing = false;
                openAttachment();
                break;
            case R.id.cvOpenWithExternalApp:
                App.getInstance().state.isSyncing = true;
                openAttachment();
                break;
        }
        // Dismisses after any click, including ids not matched above.
        dismiss();
    }

    private void openAttachment() {
        // Only two target types are handled; with any other target, or none, nothing opens. A
        // FileListFragment receives the id. An AttachmentGridFragment receives the Attachment
        // looked up by id, and nothing happens if that lookup returns null.
        Fragment targetFrag = getTargetFragment();
        if(targetFrag instanceof FileListFragment){
            ((FileListFragment)targetFrag).downloadAttachment(attachmentId);
        } else if(targetFrag instanceof AttachmentGridFragment){
            Attachment at = AttachmentDataSource.getAttachmentById(attachmentId, false);
            if(at != null) {
                ((AttachmentGridFragment)targetFrag).itemListener.onAttachmentSelected(at);
            }
        }
    }


    /**
     * Each call replaces the static instance, so show passes the most recently built dialog to
     * showDefault.
     */
    public static OpenWithDialog newInstance(String attachmentId) {
        instance = new OpenWithDialog();
        Bundle args = new Bundle();
        args.putString("ATID", attachmentId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            attachmentId = bundle.getString("ATID");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer dialog from
        // newInstance keeps its entry.
        if (instance == this) {
            instance = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.dialog_open_with, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Cancelling leaves isSyncing and the target fragment untouched.
        setCancelable(true);

        TextView tvTitle = dialog.findViewById(R.id.tvOpenWithTitle);
        tvTitle.setBackgroundColor(ThemeStorage.getAccentColor());

        View view = dialog.findViewById(R.id.cvOpenWithExternalApp);
        view.setOnClickListener(this);
        view = dialog.findViewById(R.id.cvOpenWithCda);
        view.setOnClickListener(this);
        return dialog;
    }


    @Override
    public void show(FragmentManager fm, String tag) {
        showDefault(instance, fm, tag);

    }
}
