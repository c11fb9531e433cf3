/*
 * Plays one attachment as an authenticated DASH video stream and records which parts were watched.
 * onViewCreated builds the player from the manifest URL. onResume then either offers, through a
 * dialog whose answer returns via onStatus, to resume from the saved position, or simply plays.
 * While the stream runs, a one-second loop refreshes the token header on both data source
 * factories. Player state changes drive a ten-second loop that appends watched second ranges to
 * ranges. onDestroy stops both loops, hands the last position and the ranges to a background
 * thread for upload, then releases the player.
 */
package com.dornetix.cda.Fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.CDARange;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.network.AuthenticatedHttpDataSourceFactory;
import com.dornetix.cda3.R;

import java.io.IOException;
import java.util.ArrayList;

public class StreamingFragment extends BaseFragment {
    private String attachmentId;
    private String hostAttachmentId;
    private String fileName;
    /**
     * The second at which playback restarted after buffering, used as the lower bound of the next
     * range; 0 means the next range continues from the previous one.
     */
    private long resumePosition = 0;
    private Handler updateHandler;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.ui.PlayerView playerView;
    /**
     * bufferRunnable refreshes the token header on both factories every second.
     * chunkDataSourceFactory serves video chunks, and dataSourceFactory ends up serving the
     * manifest (see startPlayback).
     */
    private AuthenticatedHttpDataSourceFactory dataSourceFactory;
    private AuthenticatedHttpDataSourceFactory chunkDataSourceFactory;
    /**
     * Milliseconds captured on the main thread by savePositionAsync and read by positionSaver on
     * its own thread; volatile makes the write visible to that thread.
     */
    private volatile long savedPlayerPosition = 0;

    MediaSourceEventListener mediaSourceListener = new MediaSourceEventListener() {
        @Override
        public void onDownstreamFormatChanged(int i, MediaSource.MediaPeriodId aVar, MediaLoadData mediaLoadData) {
            Log.i("Streaming", "onDownstreamFormatChanged");
        }

        @Override
        public void onLoadStarted(int i, MediaSource.MediaPeriodId aVar, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i("Streaming", "onLoadStarted");
        }

        @Override
        public void onUpstreamDiscarded(int i, MediaSource.MediaPeriodId aVar, MediaLoadData mediaLoadData) {
            Log.i("Streaming", "onUpstreamDiscarded");
        }

        @Override
        public void onLoadCanceled(int i, MediaSource.MediaPeriodId aVar, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i("Streaming", "onLoadCanceled");
        }

        @Override
        public void onLoadCompleted(int i, MediaSource.MediaPeriodId aVar, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.i("Streaming", "onLoadCompleted");
        }

        @Override
        public void onLoadError(int i, MediaSource.MediaPeriodId aVar, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            Log.i("Streaming", "onLoadError");
            // Each failed load only shows a short toast; closing range tracking happens on the
            // player error path.
            Toast.makeText(app, getString(R.string.error_streaming_video), Toast.LENGTH_SHORT).show();
        }
    };

    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i("Streaming", "onTracksChanged");
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Log.i("Streaming", "onTimelineChanged");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.i("Streaming", "onPlaybackParametersChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i("Streaming", "onLoadingChanged");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.i("Streaming", "onShuffleModeEnabledChanged");
        }

        @Override
        public void onSeekProcessed() {
            Log.i("Streaming", "onSeekProcessed");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.i("Streaming", "onPositionDiscontinuity");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.i("Streaming", "onPlayerError");
            // A player error closes the open range and stops the ten-second range loop.
            stopRangeTracking();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i("Streaming", "onPlayerStateChanged");
            handlePlaybackState(playWhenReady, playbackState);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.i("Streaming", "onRepeatModeChanged");
        }
    };

    /**
     * Each call also replaces dataSourceFactory through createCacheFactory, so a caller that needs
     * the first factory must copy that field before calling again.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter() : null;

        return createUpstreamFactory(bandwidthMeter);

    }

    public static StreamingFragment newInstance(String atid, String hostAtid, String filename) {
        StreamingFragment fragment = new StreamingFragment();
        Bundle args = new Bundle();
        args.putString("arg_atid", atid);
        args.putString("arg_hatid", hostAtid);
        args.putString("arg_filename", filename);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pauses the player.
     */
    private void pausePlayback(){
        // After this change the listener reports the ready state with playWhenReady false, which
        // handlePlaybackState turns into stopRangeTracking.
        if(player != null){
            player.setPlayWhenReady(false);
            player.getPlaybackState();

        }
    }

    /**
     * Release the player when is not needed anymore.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    private void showResumeDialog() {
        // The button tags have the form action:action. onStatus splits them on the colon and
        // dispatches on the first part.
        GenericDialog dialog = GenericDialog.newInstance(2,
                getString(R.string.label_general_information),
                getString(R.string.label_how_play_video),
                getString(R.string.label_yes), null,
                getString(R.string.label_no),
                String.format("%s:%s", "confirm_action", "confirm_action"), null,
                String.format("%s:%s", "cancel_action", "cancel_action"), false);
        dialog.show(getFragmentManager(), "play_video_dialog");
    }

    private void startProgressUpdates(){
        // The handler is bound to the calling thread's looper, which is the main thread here since
        // startPlayback runs from onViewCreated. A delay of 0 runs the first token refresh at
        // once.
        updateHandler = new Handler();
        updateHandler.postDelayed(bufferRunnable, 0);
    }

    /**
     * Start the player at the resume position (if any)
     * @param position Resume position (in case we want to play from there)
     */
    private void resumePlayback(long position){
        // The position is in milliseconds. Zero or a negative value skips the seek and plays from
        // wherever the player is.
        if(player != null){
            if (position > 0)
                player.seekTo(position);
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }

    }

    /**
     * Track the video progresses while it is in progress
     */
    private Handler rangeHandler;
    private Runnable rangeRunnable;

    /**
     * Watched ranges in seconds, appended by addCurrentRange and sent with the statistics. Nothing
     * here clears the list, so each upload carries every range recorded so far.
     */
    private ArrayList<CDARange> ranges = new ArrayList<>();

    private void stopProgressUpdates(){
        if (updateHandler != null)
            updateHandler.removeCallbacks(bufferRunnable);
    }

    private void stopRangeTracking(){
        // Records the range up to the current position before cancelling, so the stretch since the
        // last ten-second tick is kept.
        addCurrentRange();
        rangeHandler.removeCallbacks(rangeRunnable);
    }

    /**
     * Add a new range for the streaming statistics
     */
    private void addCurrentRange(){

        // Integer division truncates, so 12900 ms becomes 12.
        long playedPosition = player.getCurrentPosition() / 1000;

        if(ranges != null){
            try{
                long lower = resumePosition;
                // With ranges [(0,10)], resumePosition 0 and the player at 20 s, lower is 10 and
                // (10,20) is added. If buffering set resumePosition to 45 and the player is at 55
                // s, (45,55) is added and resumePosition returns to 0, so the next range starts at
                // 55.
                if(ranges.size() > 0 && resumePosition == 0){
                    lower = ranges.get(ranges.size() - 1).get_greater();
                }
                ranges.add(new CDARange(lower, playedPosition));
                Log.i(getClass().getSimpleName(),
                        String.format("Added new range: %s", ranges.get(ranges.size()-1).toString()));

                // Reset resume position
                if(resumePosition > 0)
                    resumePosition = 0;
            } catch (Exception e){
                Log.e(getClass().getSimpleName(),
                        String.format("Error to add new range: %s", e.getMessage()));
            }
        }
    }

    private Runnable bufferRunnable = new Runnable() {
        @Override
        public void run() {
            // Requires startPlayback to have set both factories before the first run.
            dataSourceFactory.updateTokenHeader();
            chunkDataSourceFactory.updateTokenHeader();

            // Reposts itself every second until stopProgressUpdates removes it.
            updateHandler.postDelayed(bufferRunnable, 1000);
        }
    };

    /**
     * Handles player state changes to track the watched ranges.
     * @param playWhenReady Broadcast from original listener
     * @param playbackState Broadcast from original listener
     */

    private void handlePlaybackState(boolean playWhenReady, int playbackState) {
        // The cases are ExoPlayer's buffering (2), ready (3) and ended (4) states.
        switch (playbackState) {
            case 2:
                // Buffering at position 0 is startup and leaves tracking alone. Later buffering,
                // for example after a seek to 90500 ms, sets resumePosition to 90 and pauses the
                // range loop until the player is ready again.
                if(player.getCurrentPosition() != 0){
                    resumePosition = player.getCurrentPosition() / 1000;
                    rangeHandler.removeCallbacks(rangeRunnable);
                }
                break;
            case 3:
                if(playWhenReady){
                    // Starting and resuming range
                    rangeHandler.postDelayed(rangeRunnable, 10000);
                } else {
                    // Ready but paused closes the current range.
                    stopRangeTracking();
                }

                break;
            case 4:
                // Reaching the end of the media closes the final range.
                stopRangeTracking();
                break;
            default:
                break;
        }
    }

    public com.google.android.exoplayer2.upstream.DataSource.Factory createUpstreamFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(getActivity(), bandwidthMeter, createCacheFactory(bandwidthMeter));
    }

    public AuthenticatedHttpDataSourceFactory createCacheFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        // The new factory is also kept in dataSourceFactory so that bufferRunnable can refresh its
        // token.
        dataSourceFactory = new AuthenticatedHttpDataSourceFactory("prova", bandwidthMeter);
        return dataSourceFactory;
    }

    /**
     * Save current position when user stop the video.
     */
    private Runnable positionSaver = new Runnable() {
        @Override
        public void run() {
            try {
                if (player != null) {
                    // A captured position of 0 writes no last position and sends no statistics.
                    if (savedPlayerPosition > 0) {
                        // Converted to whole seconds, so 75400 ms is stored as 75.
                        long position = savedPlayerPosition / 1000;
                        Boolean success = AttachmentDataSource.updateLastPosition(attachmentId, (int) position);
                        Log.i(getClass().getSimpleName(),
                                String.format("Update last position: %s", success));

                        RequestManager.getInstance().insertMediaStatistics(null, attachmentId, hostAttachmentId, ranges);
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged and the thread ends.
                Log.d(getClass().getSimpleName(), "Update not saved. In case of logout this error is normal");
            }
        }
    };

    public void savePositionAsync(){
        // The position is read here on the calling thread before the worker starts, because
        // positionSaver takes it from this field rather than from the player.
        savedPlayerPosition = player != null ? player.getCurrentPosition() : 0;
        // A new thread for each call keeps the network calls off the main thread.
        new Thread(positionSaver).start();
    }

    /**
     *
     * @return The streaming URL
     */
    private String buildManifestUrl() {


        // Build streaming url
        if (StringUtils.isValid(attachmentId)) {

            // No separator is added after the server address, so for id 42 the URL is that address
            // directly followed by i/video/42_manifest.
            return String.format("%si/video/%s_manifest",
                    app.state.serverInfo.serverAddress,
                    attachmentId);

        } else {

            // An invalid id shows a toast and returns an empty string; startPlayback checks the
            // URL with isValid before building a player.
            Toast.makeText(app, getString(R.string.error_create_url_video_stream), Toast.LENGTH_SHORT).show();
            return "";

        }

    }

    /**
     * Play the video
     */
    private void startPlayback()
    {
        String streamUrl = buildManifestUrl();
        if(StringUtils.isValid(streamUrl)){

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Uri url = Uri.parse(streamUrl);

            // Order matters here. This call leaves the chunk factory in dataSourceFactory, and the
            // next line copies it into chunkDataSourceFactory before the
            // buildDataSourceFactory(false) call below overwrites the field with the manifest
            // factory.
            com.google.android.exoplayer2.upstream.DataSource.Factory chunkFactory = buildDataSourceFactory(true);
            chunkDataSourceFactory = dataSourceFactory;
            // Chunks load through the factory built with a bandwidth meter, and the manifest loads
            // through the one built without.
            com.google.android.exoplayer2.source.dash.DashMediaSource.Factory factory = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                    new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(chunkFactory), buildDataSourceFactory(false));
            com.google.android.exoplayer2.source.BaseMediaSource videoSource = factory.createMediaSource(url);

            // Load events are delivered on the main thread, which is also where the error toast in
            // mediaSourceListener is shown.
            videoSource.addEventListener(mainHandler, mediaSourceListener);

            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();

            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);

            player = new SimpleExoPlayer.Builder(getActivity()).setTrackSelector(trackSelector).build();
            // positionSaver reads the position on its own thread, as the player of this code's time allowed.
            player.setThrowsWhenUsingWrongThread(false);

            player.addListener(playerListener);

            // playerView must already be set; onCreateView runs before onViewCreated.
            playerView.setPlayer(player);
            player.prepare(videoSource);

            // The token refresh loop starts only once the factories and the player exist.
            startProgressUpdates();
        }

    }

    @Override
    public void onStatus(int i, String msg) {
        Log.i(getClass().getSimpleName(), String.format("%s: %s", i, msg));
        // Only the text before the first colon selects the action; a message without a colon is
        // matched as a whole.
        String[] msgSplitted = msg.split(":");
        switch (msgSplitted[0]){
            case "confirm_action":
                if(app.state.currentAttachment != null)
                    resumePlayback((app.state.currentAttachment.lastPosition - 3) * 1000);
                break;
            case "cancel_action":
                resumePlayback(0);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            attachmentId = getArguments().getString("arg_atid");
            hostAttachmentId= getArguments().getString("arg_hatid");
            fileName = getArguments().getString("arg_filename");
        }

        // Created here, before any player exists, because stopRangeTracking and
        // handlePlaybackState use it without a null check.
        rangeHandler = new Handler();
        rangeRunnable = new Runnable() {
            @Override
            public void run() {
                if(player != null){
                    addCurrentRange();
                    // While a player exists, appends the range since the last tick every 10 s and
                    // reschedules itself.
                    rangeHandler.postDelayed(rangeRunnable, 10000);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_streaming, container, false);
        if(StringUtils.isValid(fileName))
            ((MainActivity)getActivity()).setToolbarTitle(fileName);

        playerView = (com.google.android.exoplayer2.ui.PlayerView) view.findViewById(R.id.videoView);
        return view;
    }

    @Override
    public void onDestroy() {
        // The order matters: stop both loops, capture the position and start the upload while the
        // player is still alive, and only then release the player.
        stopProgressUpdates();
        rangeHandler.removeCallbacks(rangeRunnable);

        savePositionAsync();

        releasePlayer();

        // On leaving, the shared current screen is set to VIDEO_ARCHIVES.
        app.state.currentScreen = "VIDEO_ARCHIVES";
        super.onDestroy();
    }

    @Override
    public boolean goBack() {
        return super.goBack();
    }

    @Override
    public void onPause() {
        pausePlayback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Attachment attachment = app.state.currentAttachment;
        if((attachment != null) && (attachment.lastPosition > 0)
                && (player == null || player.getCurrentPosition() == 0)){
            // With a saved position and playback not yet moved, the user chooses via the dialog. The answer arrives in
            // onStatus, which calls resumePlayback.
            showResumeDialog();
        } else {
            // resumePlayback(0) continues from the current position without seeking and does
            // nothing if no player was built.
            resumePlayback(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPlayback();

    }

}
