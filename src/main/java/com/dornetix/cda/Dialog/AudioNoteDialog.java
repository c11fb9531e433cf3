/*
 * Records, plays back and keeps a single audio note for a meeting or meeting point, inside a
 * dialog. onCreate loads or creates the Note and fixes one temporary WAV path from its id.
 * onCreateView writes any stored audio to that path and reads its length; recording, playback and
 * stopping all work on that same file, and stopRecording copies the finished file's bytes back
 * into the Note. One handler-driven tick shows elapsed mm:ss while recording or playing, and
 * pauseTimer stops it and fixes elapsedSeconds. Closing after a recording hands the note to app
 * state and shows a GenericDialog prompt; onDestroy releases the recorder and player and deletes
 * the temp file.
 */
package com.dornetix.cda.Dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Utils.AudioRecorder;
import com.dornetix.cda3.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import static android.Manifest.permission.RECORD_AUDIO;

/**
 * Acts as its own click, completion, prepared and key listener, so every button and the back key
 * are routed into this class.
 */
public class AudioNoteDialog extends PriorityDialogFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, DialogInterface.OnKeyListener {
    private String noteId;
    private String meetingId;
    private String meetingPointId;
    /**
     * Read from the CANNOTE argument. When true, the record button can appear (see onResume) and
     * closing after a recording stamps the note and offers Save. When false, the record buttons
     * are hidden and closing offers only not saving.
     */
    private boolean cannotEdit;
    private AppState session;
    private Note note;
    /**
     * Each flag is set by a successful start and cleared only by pauseTimer, which reads it to
     * decide what to finalise.
     */
    private boolean recording;
    private boolean playing;

    /**
     * Packs the arguments into the fragment Bundle so they survive recreation, and stores the new
     * dialog in the static instance that show passes to showDefault. cannotEdit is unboxed by
     * putBoolean, so it must not be null.
     */
    public static AudioNoteDialog newInstance(int target, String noteId, String meetingId, String meetingPointId, Boolean cannotEdit) {
        AudioNoteDialog ad = instance = new AudioNoteDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putString("NOTEID", noteId);
        args.putBoolean("CANNOTE", cannotEdit);
        args.putString("MEETINGID", meetingId);
        args.putString("MEETINGPOINTID", meetingPointId);
        ad.setArguments(args);
        return ad;
    }

    private void closeDialog() {
        // hasRecording is set only after a recording starts successfully in this dialog, so a note
        // that was only viewed or played closes with no prompt.
        if (!hasRecording) {
            this.dismissAllowingStateLoss();
        } else {
            if (cannotEdit) {
                // Marks the note unsynced and stamps the current principal as the one who modified
                // it.
                note.isSync = false;
                note.modifiedId = session.principal.pid;
                note.modifiedName = String.format("%s %s", session.principal.firstName, session.principal.lastName);
                note.status = 1;
                // A note with no creationDate gets one Date shared by all three fields. An
                // existing note keeps its creationDate and gets a new modified and sync time.
                if (note.creationDate == null) {
                    note.creationDate = new Date();
                    note.modifiedDate = note.lastSyncDate = note.creationDate;
                } else {
                    note.modifiedDate = new Date();
                    note.lastSyncDate = note.modifiedDate;
                }
                ((App) getActivity().getApplication()).state.currentNote = note;
                // The note is stored in app state before the prompt is shown. Each tag sits in the
                // same slot as its label: NOSAVE:CLOSE with the first button and SAVE:CLOSE with
                // the third.
                GenericDialog.newInstance(2
                        , getString(R.string.title_note_modified)
                        , getString(R.string.message_note_modified)
                        , getString(R.string.label_no_save)
                        , null
                        , getString(R.string.label_save)
                        , "NOSAVE:CLOSE"
                        , null
                        , "SAVE:CLOSE", true).show(getFragmentManager(), "ask");
            } else {
                // Only the middle slot has a label, and its tag is NOSAVE:CLOSE, so this prompt
                // offers no way to save.
                GenericDialog.newInstance(2
                        , getString(R.string.title_note_modified)
                        , getString(R.string.message_note_modified_can_note)
                        , null
                        , getString(R.string.label_no_save)
                        , null
                        , null
                        , "NOSAVE:CLOSE"
                        , null, true).show(getFragmentManager(), "ask");
            }
            // The prompt is shown first, then this dialog is dismissed, which leads to onDestroy
            // deleting the temp WAV. The audio bytes remain in note.audioFile.
            this.dismiss();
        }
    }

    /**
     * Formats as zero-padded minutes and seconds: 125 gives 02:05. Minutes do not roll over into
     * hours, so 3,725 gives 62:05.
     */
    private void updateTimeText() {
        long seconds = elapsedSeconds;
        timeView.setText(String.format(LocaleManager.locale, "%02d:%02d",
                seconds / 60,
                seconds % 60));
    }

    private View recordingOnView;
    private View recordingOffView;
    private View playDisabledView;
    private View playView;
    private View pauseView;
    private TextView closeView;
    private View sendView;
    private TextView timeView;
    private TextView dateView;
    /**
     * Temp WAV path built from the note id in onCreate. Recording writes to it, playback and
     * duration reads use it, and onDestroy deletes the file with the same name.
     */
    private String audioPath;
    private AudioRecorder recorder = null;
    private MediaPlayer mediaPlayer = null;
    private boolean hasRecording = false;
    /**
     * Uptime at the last startTimer call; both recording and playback count elapsed time from
     * here.
     */
    private long recordStartMillis;
    /**
     * Length in whole seconds of the last recording or of the stored clip; it is shown whenever
     * the timer is not running.
     */
    private long elapsedSeconds;

    /**
     * Built with the no-looper constructor, so it runs on the looper of the thread that creates
     * the dialog. Each message carries a boxed long of seconds and is formatted like
     * updateTimeText, without changing elapsedSeconds.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            long seconds = (long) msg.obj;
            timeView.setText(String.format(LocaleManager.locale, "%02d:%02d",
                    seconds / 60,
                    seconds % 60));
            return true;
        }
    });

    /**
     * Reschedules itself: each run sends the current elapsed seconds and posts itself again 1000
     * ms later, until pauseTimer or onDestroy removes all callbacks. For example, 61,900 ms since
     * the start shows 01:01.
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Until timeView exists no message is sent, but the tick still reschedules itself.
            if (timeView != null) {
                long millis = SystemClock.uptimeMillis() - recordStartMillis;
                long seconds = millis / 1000;
                Message msg = new Message();
                msg.obj = seconds;
                uiHandler.sendMessage(msg);
            }
            uiHandler.postDelayed(timerTick, 1000);
        }
    };

    /**
     * Calls the DialogFragment show directly, unlike show below, which passes the static instance
     * to showDefault.
     */
    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View v) {

        try {
            // Button tags have the form ACTION:TARGET, and only ACTION is used. A null tag or a
            // tag without a colon throws, and the outer catch logs it. An unknown ACTION leaves
            // action at -1, so nothing runs.
            String actionTag = v.getTag().toString();
            String[] parts = actionTag.split(":");
            int action = -1;
            String p1 = parts[0];
            String target = parts[1];
            if (p1 != null & target != null) {
                switch (p1) {
                    case "CLOSE":
                        action = 4;
                        break;
                    case "SEND":
                        action = 5;
                        break;
                    case "RECORD":
                        action = 2;
                        break;
                    case "STOPRECORD":
                        action = 3;
                        break;
                    case "PAUSE":
                        action = 1;
                        break;
                    case "PLAY":
                        action = 0;
                        break;
                }
                switch (action) {
                    case 0:
                        startPlayback();
                        break;
                    case 1:
                        stopPlayback();
                        break;
                    case 2:
                        // Playback is released first, so the player and its tick are gone before
                        // the same file is recorded over.
                        if (playing) {
                            stopPlayback();
                        }
                        // Without the permission, only an error message is shown; any failure
                        // while showing it, such as a cast failing on another activity type, is
                        // just logged.
                        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            try {
                                ((CdaBaseActivity) getActivity()).showGenericError(getString(R.string.message_permission_denied_cannot_perform_operation));
                            } catch (Exception ce) {
                                Log.e("CDALOG", "Error showing message: "+ce.getMessage());
                            }
                        } else {
                            startRecording();
                          }
                        break;
                    case 3:
                        stopRecording();
                        break;
                    case 4:
                        closeDialog();
                        break;
                    case 5:
                        // SEND only dismisses; it neither saves the note nor prompts, even after a
                        // recording.
                        this.dismissAllowingStateLoss();
                        break;
                }
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a clip ends, the same teardown as the pause button runs and the display returns to
        // the clip length.
        stopPlayback();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("TARGET");
            noteId = getArguments().getString("NOTEID");
            cannotEdit = getArguments().getBoolean("CANNOTE");
            meetingId = getArguments().getString("MEETINGID");
            meetingPointId = getArguments().getString("MEETINGPOINTID");
        }
        session = App.getInstance().state;
        note = null;
        if (noteId != null && !noteId.isEmpty()) {
            // An existing note is loaded, and its audio bytes are read separately from local
            // storage by the note id.
            note = NoteDataSource.getNoteById(noteId);
            if (note != null)
                note.audioFile = LocalFileManager.readNote(noteId);
        }
        // A missing note, or one with no id, is replaced by a new type 1 note owned by the current
        // principal; its uppercase UUID then names the temp file.
        if (note == null || note.noteID == null || note.noteID.isEmpty()) {
            note = new Note();
            note.noteID = UUID.randomUUID().toString().toUpperCase();
            note.mid = meetingId;
            note.mpid = meetingPointId;
            note.noteType = 1;
            note.pid = session.principal.pid;
            note.firstName = session.principal.firstName;
            note.lastName = session.principal.lastName;
        } else {
            // For an existing note, an absent meetingPointId falls back to the note's own.
            if (meetingPointId == null || meetingPointId.isEmpty())
                meetingPointId = note.mpid;
        }
        // The same name is used by writeTemp in onCreateView and deleteTempAttachment in
        // onDestroy, so all three must stay in step.
        audioPath = LocalFileManager.getTempPath() + "/" + note.noteID + ".wav";

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.dialog_audio_note, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        recordingOnView = dialog.findViewById(R.id.iRecordingOnAudioNoteDialog);
        recordingOffView = dialog.findViewById(R.id.iRecordingOffAudioNoteDialog);
        playDisabledView = dialog.findViewById(R.id.iPlayDisabledAudioNoteDialog);
        playView = dialog.findViewById(R.id.iPlayAudioNoteDialog);
        pauseView = dialog.findViewById(R.id.iPauseAudioNoteDialog);
        closeView = dialog.findViewById(R.id.tvCloseAudioNoteDialog);
        sendView = dialog.findViewById(R.id.iSendAudioNoteDialog);
        timeView = dialog.findViewById(R.id.tvTimeAudioNoteDialog);
        dateView = dialog.findViewById(R.id.tvDateAudioNoteDialog);

        // Dates are shown as day/month/year, with modifiedDate taking priority over creationDate.
        // With neither set, the field is hidden but keeps its space.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", LocaleManager.locale);
        if (note.modifiedDate != null)
            dateView.setText(sdf.format(note.modifiedDate));
        else if (note.creationDate != null)
            dateView.setText(sdf.format(note.creationDate));
        else {
            dateView.setVisibility(View.INVISIBLE);
        }
        // Stored audio is written to audioPath and prepared synchronously only to read its
        // duration, and the player is released at once. A failure leaves the length at 0; a 90,500
        // ms clip shows 01:30.
        if (note.audioSize > 0 && note.audioFile != null) {
            playDisabledView.setVisibility(View.GONE);
            playView.setVisibility(View.VISIBLE);
            LocalFileManager.writeTemp(note.noteID + ".wav", note.audioFile);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
                elapsedSeconds = mediaPlayer.getDuration() / 1000;
                mediaPlayer.release();
                mediaPlayer = null;

            } catch (Exception e) {
                elapsedSeconds = 0;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            updateTimeText();
        }

        // Every button gets this listener; onResume can later detach the record button.
        recordingOnView.setOnClickListener(this);
        recordingOffView.setOnClickListener(this);
        playView.setOnClickListener(this);
        pauseView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        sendView.setOnClickListener(this);

        // When cannotEdit is false, both record buttons are hidden, leaving play, close and send.
        if (!cannotEdit) {
            recordingOnView.setVisibility(View.GONE);
            recordingOffView.setVisibility(View.GONE);
        }
        return dialog;
    }

    private void startPlayback() {
        // The views switch to pause before the player is set up, so each failure path below shows
        // an error, releases the player and restores the play button.
        playing = true;
        playView.setVisibility(View.GONE);
        pauseView.setVisibility(View.VISIBLE);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IOException e1) {
            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_initializing_audio_player), null, getString(R.string.label_OK), null, null, null, null, false)
                    .show(getFragmentManager(), "error");
            Log.e("CDALOG", "Error setting audio player");
            e1.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
            playView.setVisibility(View.VISIBLE);
            pauseView.setVisibility(View.GONE);
            return;
        }
        try {
            // prepare is synchronous, so start can follow directly; the timer then counts playback
            // time from zero.
            mediaPlayer.prepare();
        } catch (IOException e1) {
            Log.e("CDALOG", "Error preparing audio player");
            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_preparing_audio_player), null, getString(R.string.label_OK), null, null, null, null, false)
                    .show(getFragmentManager(), "error");
            e1.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
            playView.setVisibility(View.VISIBLE);
            pauseView.setVisibility(View.GONE);
            return;
        }
        mediaPlayer.start();
        startTimer();
    }

    private void startRecording() {
        try {
            // Records mono 16-bit PCM from the microphone into audioPath, replacing any temp copy
            // of the stored clip. Setup errors show a message and leave flags and views unchanged.
            recorder = new AudioRecorder(MediaRecorder.AudioSource.MIC,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder.setOutputFile(audioPath);
            recorder.prepare();
        } catch (Exception e) {

            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_initializing_recorder), null, getString(R.string.label_OK), null, null, null, null, false)
                    .show(getFragmentManager(), "error");
            return;
        }
        // Views switch to the recording state before start, so a failed start has to restore them
        // below.
        recording = true;
        playView.setVisibility(View.GONE);
        playDisabledView.setVisibility(View.VISIBLE);
        recordingOnView.setVisibility(View.GONE);
        recordingOffView.setVisibility(View.VISIBLE);
        boolean startOK = false;
        try {
            recorder.start();
            startOK = true;
        } catch (Exception e) {
            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_recording), null, getString(R.string.label_OK), null, null, null, null, false)
                    .show(getFragmentManager(), "error");
            try {
                recorder.release();
            } catch (Exception e1) {
                Log.e("CDALOG", "Error releasing recorder");
            }
            recorder = null;
        }
        // Only a successful start sets hasRecording, which makes closeDialog prompt. After a
        // failure, the play button comes back only if the note already holds audio.
        if (startOK) {
            hasRecording = true;
            startTimer();
        } else {
            recording = false;
            if (note.audioSize > 0) {
                playDisabledView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
            } else {
                playView.setVisibility(View.GONE);
                playDisabledView.setVisibility(View.VISIBLE);
            }
            recordingOnView.setVisibility(View.VISIBLE);
            recordingOffView.setVisibility(View.GONE);
        }
    }

    private void startTimer() {
        // Resetting the start time on every call makes each recording or playback run count from
        // 00:00.
        recordStartMillis = SystemClock.uptimeMillis();
        uiHandler.post(timerTick);
    }

    private void stopPlayback() {
        // pauseTimer runs while playing is still true, so it stops the tick and restores the clip
        // length on screen. mediaPlayer must be non-null here.
        pauseTimer();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        pauseView.setVisibility(View.GONE);
        playView.setVisibility(View.VISIBLE);
    }

    private void stopRecording() {
        recordingOffView.setVisibility(View.GONE);
        recordingOnView.setVisibility(View.VISIBLE);
        // The tick is stopped while recording is still true, so pauseTimer stores the recorded
        // length; 12,750 ms gives 12 seconds.
        pauseTimer();
        boolean stopOK;
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            stopOK = true;
        } catch (Exception ioe1) {
            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_saving_audio), null, getString(R.string.label_OK), null, null, null, null, false)
                    .show(getFragmentManager(), "error");
            stopOK = false;
        }
        if (stopOK) {
            File recFile = new File(audioPath);

            if (recFile.exists()) {
                try {
                    // The whole file becomes the note's audio: the size is the file length cast to
                    // int, and the bytes come from one read call into a buffer of that size.
                    // Errors are only logged.
                    note.audioSize = (int) recFile.length();
                    FileInputStream fis = new FileInputStream(recFile);
                    try {
                        note.audioFile = new byte[note.audioSize];
                        fis.read(note.audioFile, 0, note.audioSize);
                    } finally {
                        fis.close();
                    }
                } catch (Exception f) {
                    Log.e("CDALOG", "Error ");
                }
            }
        }
        // Play is offered whenever the note holds any audio, whether new or stored earlier.
        if (note.audioSize > 0) {
            playView.setVisibility(View.VISIBLE);
            playDisabledView.setVisibility(View.GONE);
        } else {
            playView.setVisibility(View.GONE);
            playDisabledView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseTimer() {
        // Passing null removes every pending tick and any undelivered time message, so no late
        // update overwrites the final text.
        uiHandler.removeCallbacksAndMessages(null);
        if (recording) {
            recording = false;
            long millis = SystemClock.uptimeMillis() - recordStartMillis;
            elapsedSeconds = millis / 1000;
        }
        // After playback, the display goes back to elapsedSeconds (the clip or recording length)
        // instead of the last playback position.
        if (playing) {
            playing = false;
            updateTimeText();
        }
    }

    @Override
    public void onDestroy() {
        // Ticks are removed before releasing anything, so none runs after the dialog is gone.
        uiHandler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
                Log.e("CDALOG", "Error stopping recorder");
            }
            recorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Deletes the temp WAV with the same name as audioPath; the note's audio bytes are not
        // touched here.
        LocalFileManager.deleteTempAttachment(note.noteID+".wav");
        super.onDestroy();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is consumed and sent through closeDialog, so a new recording gets the same prompt
        // as the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reads the duration in whole seconds, releases the player and shows that length.
        if (mediaPlayer != null) {
            elapsedSeconds = mediaPlayer.getDuration() / 1000;
            mediaPlayer.release();
            mediaPlayer = null;
            updateTimeText();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(this);
        // With the permission, the record button is shown only when cannotEdit is true, and its
        // listener is re-attached. Without it, the first resume sets session.isFirstOpen and asks
        // the activity for the permission with code 3; later resumes hide the button and detach
        // its listener.
        if (hasPermission(RECORD_AUDIO)) {
            if (cannotEdit)
                recordingOnView.setVisibility(View.VISIBLE);
            recordingOnView.setOnClickListener(this);
        } else {
            if (session.isFirstOpen) {
                recordingOnView.setVisibility(View.INVISIBLE);
                recordingOnView.setOnClickListener(null);
            } else {
                session.isFirstOpen = true;
                ((CdaBaseActivity) getActivity()).ensurePermission(RECORD_AUDIO, 3);
            }

        }
    }

    protected boolean hasPermission(String permission) {
        // Below API 23, permissions are granted at install, so this returns true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), permission);
    }

    /**
     * Set by newInstance to the last dialog built; show passes this object, not necessarily the
     * receiver, to showDefault.
     */
    private static AudioNoteDialog instance;

    @Override
    public void show(FragmentManager fm, String tag) {
        showDefault(instance, fm, tag);
    }
}
