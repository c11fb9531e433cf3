/*
 * Confirms deletion of a meeting's audio recording. Confirm cancels the recording through an
 * AudioRepository created for the meeting id, and both buttons then close the dialog. The meeting
 * id travels in the fragment arguments from newInstance to onCreate.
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
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

public class DeleteAudioDialog extends PriorityDialogFragment implements View.OnClickListener {

    private static DeleteAudioDialog instance;
    private String meetingId;

    /**
     * A blank id is not stored, so onCreate reads null for "mid" and meetingId stays null.
     */
    public static DeleteAudioDialog newInstance(String meetingId) {

        instance = new DeleteAudioDialog();

        Bundle args = new Bundle();
        if(!StringUtils.isBlank(meetingId)) args.putString("mid", meetingId);

        instance.setArguments(args);

        return instance;

    }

    @Override
    public void showDialog(FragmentManager supportFragmentManager, String tag) {
        super.show(supportFragmentManager, tag);
    }

    @Override
    public void onClick(View clickedView) {
        // Cancel only dismisses. Confirm cancels the recording first and then dismisses.
        if(clickedView.getId() == R.id.tvConfirmDeleteAudio) {
            AudioRepository audioRepository = AudioRepository.newInstance(this.meetingId);
            audioRepository.cancelRecording();
        }

        this.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.meetingId = getArguments().getString("mid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_delete_audio, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Cancelable, so a back press or an outside tap closes it without cancelling the
        // recording.
        setCancelable(true);

        ((TextView)rootView.findViewById(R.id.tvTitleDeleteAudioDialog)).setBackgroundColor(ThemeStorage.getAccentColor());

        rootView.findViewById(R.id.tvCancelDeleteAudio).setOnClickListener(this);
        rootView.findViewById(R.id.tvConfirmDeleteAudio).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance from newInstance to showDefault. showDialog, by contrast,
        // calls the superclass show directly.
        showDefault(instance, manager, tag);
    }

}
