/*
 * Runs audio recording through a bound RecordService, shows an hh:mm:ss timer, and then lets the
 * user attach the finished recording to a meeting point. onStart binds the service, and
 * onServiceConnected rebuilds the timer from the service or from the saved length. The start
 * button runs startRecording. The stop button runs stopRecording(false), which opens the point
 * list, and a choice or cancel there goes to assignAudio. cancelRecording aborts the recording and
 * deletes its chunks. Whether a recording is running is read from the app-wide state.sessionId,
 * which is set on a successful start and cleared on a successful stop. A single static instance is
 * reused while recording or assigning.
 */
package com.dornetix.cda.Dialog;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDACollapsableLayout;
import com.dornetix.cda.CustomView.CDALoadingIndicatorView;
import com.dornetix.cda.DataSource.AudioChunkDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Services.RecordService;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.adapters.MeetingPointAdapter2;
import com.dornetix.cda3.R;

import java.util.List;
import java.util.UUID;

public class AudioRepository extends DialogFragment implements View.OnClickListener {
    private App app;
    private TextView timerText, meetingNameText, actionText;
    private ImageView deleteButton;
    private View startButton, stopButton;
    private LinearLayout sttLayout;
    private CDACollapsableLayout assignLayout;
    private CDALoadingIndicatorView loadingIndicator;
    private RecyclerView assignList;
    /**
     * assigning is true from the moment the point list opens until assignAudio runs. While it is
     * true, newInstance keeps the current fragment, and onResume and onServiceConnected restore
     * the assignment view.
     */
    private boolean assigning = false, serviceBound;
    private static AudioRepository instance;
    /**
     * startTime is the uptime in milliseconds at which the timer would have read zero.
     * elapsedSeconds is the value on screen. savedSeconds keeps the stopped recording's length so
     * it can be shown again while assigning.
     */
    private long startTime, elapsedSeconds, savedSeconds = 0;
    private String audioFilePath, meetingId;
    /**
     * Passed to assignLayout's expand and collapse, and run in onResume, so the meeting list's
     * bottom padding follows the panel height.
     */
    private Runnable heightUpdater = this::updateLayoutHeight;
    private RecordService recordService;

    /**
     * Built from a Callback without a Looper, so it runs on the looper of the thread that creates
     * the fragment. Each message carries the seconds to display.
     */
    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a boxed Long; tickRunnable supplies one by autoboxing.
            long s = (Long) msg.obj;
            elapsedSeconds = s;
            updateTimerText();
            return true;
        }
    });
    /**
     * The tick reposts itself every second even when timerText is null. pauseTimer and onStop stop it.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long current_second, now;
            if (timerText != null) {
                now = SystemClock.uptimeMillis();
                // Seconds come from the start reference, not from counting ticks, so late ticks do
                // not drift; for example, 65,400 ms since startTime gives 65, shown as 00:01:05.
                current_second = (now - startTime) / 1000;
                Message message = new Message();
                message.obj = current_second;
                timerHandler.sendMessage(message);
            }
            // Continue running after 1 second
            timerHandler.postDelayed(tickRunnable, 1000);
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceBound = true;
            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) binder;
            recordService = recordBinder.getService();
            // If the service is still recording, for instance after the fragment was recreated,
            // the timer continues from the service's duration, which is treated as seconds.
            if (recordService.isRecording()) {
                elapsedSeconds = recordService.getDuration();
                updateTimerText();
                startTimer();
            } else if (assigning) {
                elapsedSeconds = savedSeconds;
                updateTimerText();
            } else resetTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            recordService = null;
        }
    };

    /**
     * Creates a fresh fragment only when none exists or the current one is neither recording nor
     * assigning. Otherwise mid is ignored and the live instance is returned.
     */
    public static AudioRepository newInstance(String mid) {
        if (instance == null || (!instance.isRecording() && !instance.assigning)) {
            instance = new AudioRepository();
            // Pass the meeting id as an argument.
            Bundle args = new Bundle();
            args.putString("MEETINGID", mid);
            instance.setArguments(args);
        }

        return instance;
    }

    /**
     * Reads the shared app state. startRecording sets sessionId to the meeting id and
     * stopRecording sets it to null, so any screen sees the same answer.
     */
    private boolean isRecording() {
        return App.getInstance().state.sessionId != null && !App.getInstance().state.sessionId.isEmpty();
    }

    /**
     * Returns false when the meeting id has no stored meeting, when the device is offline, or when
     * the server check for 3.0.0 fails.
     */
    private boolean isSpeechToTextEnabled() {
        Meeting m = MeetingDataSource.getMeetingById(meetingId);
        return ServerVersionChecker.isVersionSupported("3.0.0") &&
                app.state.isOnline && m != null && m.speechToTextEnabled;
    }

    /**
     * Acts only when the current fragment is a SingleMeetingFragment. It waits for the next layout
     * pass so the panel's height is final, then pads the meeting list by that height, or by 0 when
     * the panel is not visible.
     */
    private void updateLayoutHeight() {
        if (app.getCurrentActivity() instanceof CdaBaseActivity && ((CdaBaseActivity)app.getCurrentActivity()).getCurrentFragment() instanceof SingleMeetingFragment) {
            ViewTreeObserver vto = sttLayout.getViewTreeObserver();
            if (!vto.isAlive()) {
                return;
            }
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = sttLayout.getViewTreeObserver();
                    // Removed on its first call, so each updateLayoutHeight call applies the
                    // padding once.
                    vto.removeOnGlobalLayoutListener(this);
                    ((SingleMeetingFragment) ((CdaBaseActivity)app.getCurrentActivity()).getCurrentFragment())
                            .setListBottomPadding(sttLayout.getVisibility() == View.VISIBLE ? sttLayout.getHeight() : 0);
                }
            });
        }
    }

    private void resetTimer() {
        elapsedSeconds = 0;
        updateTimerText();
    }

    private void updateTimerText() {
        long seconds = elapsedSeconds;
        // For example, 3725 seconds gives 01, 02 and 05, shown as 01:02:05. Hours are not wrapped,
        // so 360000 seconds shows 100 hours.
        String hh = String.format(LocaleManager.locale, "%02d", seconds / 3600);
        String mm = String.format(LocaleManager.locale, "%02d", (seconds % 3600) / 60);
        String ss = String.format(LocaleManager.locale, "%02d", (seconds % 60) % 60);
        timerText.setText(String.format("%s:%s:%s", hh, mm, ss));
    }

    private void showAssignList() {
        assigning = true;
        List<MeetingPoint> meetingPointList = MeetingPointDataSource.getMeetingPointByMeetingId(meetingId);
        // Puts a null entry ahead of the meeting points. The list returned by the data source must
        // be mutable for this insert.
        meetingPointList.add(0, null);
        MeetingPointAdapter2 adapter = new MeetingPointAdapter2(app.getApplicationContext(), meetingPointList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        assignList.setLayoutManager(llm);
        assignList.setHasFixedSize(true);
        assignList.setAdapter(adapter);
        // Picking a point goes to assignAudio with that point. A spacing selection goes to
        // onAssignCancelled, which assigns nothing.
        adapter.pointSelections().subscribe(this::assignAudio);
        adapter.spacingSelections().subscribe(this::onAssignCancelled);

        actionText.setText(getString(R.string.label_associazione_audio));
        // Start stays disabled until assignAudio re-enables it, so no new recording can begin
        // while the previous one waits for a point.
        startButton.setEnabled(false);
        assignLayout.expand(heightUpdater);
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions only exist from Android 6.0 (M), so older versions count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The service is initialized, given the file path and prepared for the meeting before anything
     * changes on screen, so a failure here only shows an error. The screen switches to recording
     * mode before start2, and is put back if start2 throws. sessionId is set only after start2
     * succeeds.
     */
    private void startRecording() {
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            try {
                recordService.initialize(MediaRecorder.AudioSource.MIC, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                recordService.setFilePath(audioFilePath);
                recordService.prepare(meetingId);
            } catch (Exception e) {
                GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                        getString(R.string.msg_error_initializing_recorder), null, getString(R.string.label_OK), null,
                        null, null, null, false)
                        .show(getFragmentManager(), "error");
                return;
            }

            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            actionText.setText(getString(R.string.label_click_stop_record));
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.setScaleX(0);
            loadingIndicator.setScaleY(0);
            // The indicator grows from zero scale to full size over 800 ms.
            loadingIndicator.animate().scaleX(1).scaleY(1).setDuration(800).start();
            try {
                recordService.start2();
                app.state.sessionId = meetingId;
            } catch (Exception e) {
                GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                        getString(R.string.msg_error_recording), null, getString(R.string.label_OK), null,
                        null, null, null, false)
                        .show(getFragmentManager(), "error");
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.INVISIBLE);
                actionText.setText(getString(R.string.label_click_start_record));
                return;
            }
            // Keeps the screen awake while recording; a successful stopRecording clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startTimer();

            refreshMainActivity();
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            ((CdaBaseActivity) getActivity()).ensurePermission(android.Manifest.permission.RECORD_AUDIO, 3);
        }
    }

    private void startTimer() {
        // The start is backdated by the seconds already shown, so a resumed timer continues; for
        // example, 90 seconds puts startTime 90,000 ms before now.
        startTime = SystemClock.uptimeMillis() - (elapsedSeconds * 1000);
        timerHandler.post(tickRunnable);
    }

    private void pauseTimer() {
        // Stops every pending tick and timer message. The final length is stored only while the
        // service still reports recording, and savedSeconds is what onServiceConnected shows
        // during assignment.
        timerHandler.removeCallbacksAndMessages(null);
        if (recordService != null && recordService.isRecording()) {
            long current_second;
            long now = SystemClock.uptimeMillis();
            elapsedSeconds = current_second = (now - startTime) / 1000;
            savedSeconds = current_second;
        }
    }

    private void refreshMainActivity() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateRecordingMenuItem();
        }
    }

    private boolean isInMeetingFragment() {
        return getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SingleMeetingFragment;
    }

    private void assignAudio(MeetingPoint point) {
        assigning = false;
        if (point != null) {
            // Links the session's chunks to the point in local storage first. The upload service
            // is then started with meeting id, point id and session id only if ServiceManager
            // returns an intent.
            AudioChunkDataSource.assignToMeetingPoint(recordService.getSessionId(), point.mpid);
            Intent meetingPointAdd = ServiceManager.getInstance()
                    .createServiceIntent(getActivity(), ServiceManager.ServiceType.ADD_AUDIO_TO_MEETING_POINT);
            if (meetingPointAdd != null) {
                meetingPointAdd.putExtra("Mid", point.mid);
                meetingPointAdd.putExtra("Mpid", point.mpid);
                meetingPointAdd.putExtra("Srid", recordService.getSessionId());
                ServiceManager.getInstance()
                        .startServiceWithIntent(getActivity(),
                                meetingPointAdd, ServiceManager.ServiceType.ADD_AUDIO_TO_MEETING_POINT);
            }
        }

        assignLayout.collapse(heightUpdater);
        if (isInMeetingFragment()) {
            // If the user opened another meeting while assigning, the panel adopts it and
            // re-checks whether speech to text applies there.
            if (!meetingId.equals(App.getInstance().state.currentMeeting.mid)) {
                meetingId = App.getInstance().state.currentMeeting.mid;
                sttLayout.setVisibility(isSpeechToTextEnabled() ? View.VISIBLE : View.GONE);
            }
        } else {
            // Outside the meeting fragment the layout is always hidden.
            sttLayout.setVisibility(View.GONE);
        }
        meetingNameText.setText("");
        meetingNameText.setVisibility(View.GONE);
        startButton.setEnabled(true);
        actionText.setText(getString(R.string.label_click_start_record));
        resetTimer();
        savedSeconds = 0;
    }

    private void onAssignCancelled(Integer integer) {
        assignAudio(null);
    }

    /**
     * Aborts through stopRecording(true), then asks the service to delete the recorded chunks and
     * shows a zero timer.
     */
    public void cancelRecording() {
        stopRecording(true);
        recordService.deleteChunks();
        actionText.setText(getString(R.string.label_click_start_record));
        resetTimer();
    }

    public void stopRecording(boolean abort) {
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.INVISIBLE);

        // pauseTimer saves the length only while the service reports recording, so it runs before
        // the service is stopped.
        pauseTimer();
        try {
            recordService.stopRecording(abort);
            recordService.release();
            // sessionId is cleared only when stop and release both succeed; if they throw, an
            // error is shown and isRecording() stays true.
            app.state.sessionId = null;

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            GenericDialog.newInstance(0, getString(R.string.title_generic_error),
                    getString(R.string.msg_error_saving_audio), null, getString(R.string.label_OK), null,
                    null, null, null, false)
                    .show(getFragmentManager(), "error");
        }
        // An aborted stop returns to the idle prompt and drops the saved length. A normal stop
        // opens the point list instead.
        if (abort) {
            actionText.setText(getString(R.string.label_click_start_record));
            if (isInMeetingFragment()) {
                if (!meetingId.equals(App.getInstance().state.currentMeeting.mid)) {
                    meetingId = App.getInstance().state.currentMeeting.mid;
                    meetingNameText.setText("");
                    meetingNameText.setVisibility(View.GONE);
                    if (!isSpeechToTextEnabled()) {
                        sttLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Outside the meeting fragment the layout is always hidden.
                sttLayout.setVisibility(View.GONE);
            }
            savedSeconds = 0;
        } else {
            showAssignList();
        }
        refreshMainActivity();
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first
        // Get the arguments supplied when this fragment was instantiated.
        if ((getArguments() != null)) {
            meetingId = getArguments().getString("MEETINGID");
        }
        app = App.getInstance();
        // Each fragment instance gets its own temp .wav name, built from an upper-case random
        // UUID.
        audioFilePath = LocalFileManager.getTempPath() + "/" + UUID.randomUUID().toString().toUpperCase() + ".wav";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSttStartRecording:
                // Resetting first makes a new recording count from zero, not from the previous
                // length.
                resetTimer();
                startRecording();
                break;
            case R.id.ivSttStopRecording:
                stopRecording(false);
                break;
            case R.id.ivSttDelete:
                DeleteAudioDialog.newInstance(meetingId).show(getFragmentManager(), "delete_audio");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_speech_to_text, container, false);
        sttLayout = (LinearLayout) v.findViewById(R.id.llSttLayout);
        sttLayout.setBackgroundColor(ThemeStorage.getAccentColor());

        startButton = v.findViewById(R.id.ivSttStartRecording);
        stopButton = v.findViewById(R.id.ivSttStopRecording);
        timerText = (TextView) v.findViewById(R.id.tvSttAudioTimer);
        meetingNameText = (TextView) v.findViewById(R.id.tvSttMeetingName);
        actionText = (TextView) v.findViewById(R.id.tvSttActionName);
        deleteButton = (ImageView) v.findViewById(R.id.ivSttDelete);
        loadingIndicator = (CDALoadingIndicatorView) v.findViewById(R.id.livSttIndicator);
        assignLayout = (CDACollapsableLayout) v.findViewById(R.id.clSttAssignAudio);
        assignList = (RecyclerView) v.findViewById(R.id.rvSttAssignAudio);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The delete button appears only while a recording is in progress.
        deleteButton.setVisibility(isRecording() ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel shows only when speech to text applies to the meeting and there is a
        // recording, an assignment or an open meeting screen.
        if (isSpeechToTextEnabled() && (isRecording() || isInMeetingFragment() || assigning)) {
            sttLayout.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(isRecording() ? View.VISIBLE : View.GONE);
            startButton.setVisibility(isRecording() ? View.GONE : View.VISIBLE);
            stopButton.setVisibility(isRecording() ? View.VISIBLE : View.GONE);
            // The meeting's subject is shown when the recording belongs to a meeting other than
            // the one on screen, or when no meeting screen is open.
            if ((isInMeetingFragment() && !meetingId.equals(App.getInstance().state.currentMeeting.mid)) || !isInMeetingFragment()) {
                Meeting m = MeetingDataSource.getMeetingById(meetingId);
                if (m != null) {
                    meetingNameText.setText(m.subject);
                    meetingNameText.setVisibility(View.VISIBLE);
                }
            } else {
                meetingNameText.setText("");
                meetingNameText.setVisibility(View.GONE);
            }
            if (assigning) {
                // Rebuilds the list, adapter and subscriptions for an assignment that was still
                // open when the fragment paused.
                showAssignList();
            }
            heightUpdater.run();
        } else {
            sttLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to RecordService.
        Intent intent = new Intent(getActivity(), RecordService.class);
        // The service is bound in onStart and unbound in onStop. serviceBound turns true as soon
        // as the bind request succeeds.
        serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the tick is stopped. After the next bind, onServiceConnected restarts it if the
        // service is still recording.
        timerHandler.removeCallbacks(tickRunnable);
        // Unbind from the service.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
