package com.dornetix.cda.Services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AudioChunkDataSource;
import com.dornetix.cda.Dialog.AudioRepository;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Models.AudioChunk;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for recording audio files. Supports only WAVE_FORMAT_PCM format (uncompressed)
 * Mono or stereo, sample rate: 44100, sample size: 8/16 bits
 * <p/>
 * Additionally supports notifications while recording to notify application about current recording state.
 * <p/>
 * Sequence of calls:
 * 1) initialize (creates underlying AudioRecord on sampleSize and sample rate)
 * 2) prepare (initialize and prepare file for recording, does native mem allocations if needed)
 * 3) start
 * 4) stop
 * 5) release (does native mem deallocation if needed)
 */
public class RecordService extends Service implements AudioRecord.OnRecordPositionUpdateListener, SyncCallback {

    private static final int[] SAMPLE_RATES = new int[]{11025, 12000, 16000, 8000, 22050, 44100, 48000};

    //WAVE_FORMAT_PCM
    private short bitsPerSample;    //8 or 16 bits
    private int sampleRate;
    private short channelCount;

    private int notificationPeriod; //in samples
    private byte[] buffer;          //audio buffer for recording

    private RandomAccessFile waveFile;  //output wave file
    private String sessionId;           //The ID of the whole audio session
    private String mediaId;
    private int chunkCounter;
    private int dataLength;
    private RecordState state;

    private List<AudioChunk> pendingChunks;
    private AudioRecord recorder = null;
    private String filePath = null;
    IBinder binder = new RecordBinder();

    private boolean errorReported;

    /**
     * Deletes file if it was created during execution
     *
     * @return true if success
     */
    private boolean deleteFile() {
        return new File(filePath).delete();
    }

    /**
     * Creates a separate thread with the pending chunks and inserts or replaces them in database
     */
    private void flushChunks() {
        List<AudioChunk> tempChunks = new ArrayList<>(pendingChunks);
        pendingChunks.clear();
        new Thread(() -> uploadChunks(tempChunks)).start();
    }

    private void uploadChunks(List<AudioChunk> chunks) {
        AudioChunkDataSource.insertOrUpdateAudioChunkList(chunks);
        for (AudioChunk chunk : chunks) {
            if (!chunk.isLast) RequestManager.getInstance().recordAudio(this, chunk);
        }
    }

    /**
     * Adds a new chunk representing part of the recorded audio to be sent to the server
     *
     * @param buffer  audioData
     * @param isLast  flag indicating if it is the last chunk of the sequence
     * @param deleted flag indication that recording has been cancelled
     */
    private void addChunk(byte[] buffer, boolean isLast, boolean deleted) {
        AudioChunk chunk = new AudioChunk();
        chunk.id = UUID.randomUUID().toString().toUpperCase();
        chunk.srid = sessionId;
        chunk.mid = mediaId;
        chunk.mpid = "";
        chunk.chunkNumber = isLast ? chunkCounter : ++chunkCounter;
        chunk.isDeleted = deleted;
        chunk.isLast = isLast;
        chunk.audioBase64 = Base64.encodeToString(buffer, Base64.DEFAULT);
        chunk.retry = 1;

        if (chunk.chunkNumber != 0 || !isLast) {
            pendingChunks.add(chunk);
            if (chunkCounter == 1 || pendingChunks.size() > 20) {
                flushChunks();
            }
        }
    }

    /**
     * Shows the error message, deletes the current chunks and stops the recording.
     *
     * @param errorMessage message from the server response
     */
    private void reportError(String errorMessage) {
        if(!errorReported) {
            String toastReason = errorMessage.isEmpty() ? getString(R.string.message_generic_error) : errorMessage;
            if (App.getInstance().getCurrentActivity() instanceof MainActivity) {
                ((MainActivity) App.getInstance().getCurrentActivity()).showGenericError(toastReason);
            }
            else if (App.getInstance().getCurrentActivity() instanceof DocumentActivity) {
                ((DocumentActivity) App.getInstance().getCurrentActivity()).showError(toastReason, null);
            }

            AudioRepository.newInstance(mediaId).stopRecording(true);
            AudioChunkDataSource.deleteAudioChunkBySrid(sessionId);
            errorReported = true;
        }
    }

    /**
     * Delete chunks using the current session id
     */
    public void deleteChunks() {
        AudioChunkDataSource.deleteAudioChunkBySrid(sessionId);
    }

    /**
     * @return duration in seconds
     */
    public long getDuration() {
        return isRecording() ? ((long) chunkCounter * buffer.length) / (sampleRate * 2) : 0;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Inits recorder with the given audio source. Sets default parameters for recording.
     *
     * @param audioSource the recording source. See MediaRecorder.AudioSource for the recording source definitions
     * @param inChannel   describes the configuration of the audio channels. See AudioFormat#CHANNEL_IN_MONO and AudioFormat#CHANNEL_IN_STEREO
     * @param format      the format in which the audio data is represented. See AudioFormat.ENCODING_PCM_8BIT and AudioFormat.ENCODING_PCM_16BIT
     */

    public void initialize(int audioSource, int inChannel, int format) {
        try {
            bitsPerSample = (short) ((format == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8);

            //mono/stereo filter
            channelCount = (short) ((inChannel == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);

            sampleRate = SAMPLE_RATES[5];
            notificationPeriod = (SAMPLE_RATES[5] * 120) / 1000;

            int bufferSize = (2 * notificationPeriod) * channelCount * bitsPerSample / 8;
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, inChannel, format)) {
                //Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, inChannel, format);
                //Set frame period and timer interval accordingly
                notificationPeriod = bufferSize / (2 * bitsPerSample * channelCount / 8);
                Log.w("CDALOG", "Increasing buffer size to " + Integer.toString(bufferSize));
            }

            recorder = new AudioRecord(audioSource, sampleRate, inChannel, format, bufferSize);

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            recorder.setRecordPositionUpdateListener(this);
            recorder.setPositionNotificationPeriod(notificationPeriod);

            filePath = null;
            state = RecordState.INITIALIZING;
            chunkCounter = 0;
            pendingChunks = AudioChunkDataSource.getListLastAudioChunk();
            flushChunks();
        } catch (Exception e) {
            Log.e("CDALOG", "Error initializing AudioRecord" + e.getMessage());
            state = RecordState.ERROR;
        }
    }

    /**
     * @return <b>true</b> if the <b>RecordService</b> state is <b>RECORDING</b>
     */
    public boolean isRecording() {
        return state == RecordState.RECORDING;
    }

    /**
     * Prepares the recorder for recording in to the file. Must be called before start().
     *
     * @param mediaId audioDocumentId after audioRecord has saved
     * @throws Exception
     */
    public void prepare(String mediaId) throws Exception {
        if (state != RecordState.INITIALIZING) {
            Log.e("CDALOG", "Error: audio recorder not ready for prepare!");
            release();
            state = RecordState.ERROR;
            throw new Exception("Error: audio recorder not ready for prepare!");
        }
        if (!((recorder.getState() == AudioRecord.STATE_INITIALIZED) & (filePath != null))) {
            Log.e("CDALOG", "Error: audio recorder already prepared!");
            state = RecordState.ERROR;
            throw new Exception("Error: audio recorder already prepared!");
        }

        waveFile = new RandomAccessFile(filePath, "rw");
        waveFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        waveFile.writeBytes("RIFF");
        waveFile.writeInt(0); // Final file size not known yet, write 0
        waveFile.writeBytes("WAVE");
        waveFile.writeBytes("fmt ");
        waveFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        waveFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        waveFile.writeShort(Short.reverseBytes(channelCount));
        waveFile.writeInt(Integer.reverseBytes(sampleRate));
        waveFile.writeInt(Integer.reverseBytes(sampleRate * channelCount * bitsPerSample / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        waveFile.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
        waveFile.writeShort(Short.reverseBytes(bitsPerSample));

        waveFile.writeBytes("data");
        waveFile.writeInt(0); // Number of Data bytes/Data size, write 0 for now

        sessionId = UUID.randomUUID().toString().toUpperCase();
        this.mediaId = mediaId;

        //Assumes that the whole chunk must be processed to set its blocksize
        int periodSize = (notificationPeriod * bitsPerSample / 8) * channelCount;
        buffer = new byte[periodSize];

        errorReported = false;
        state = RecordState.READY;
    }

    /**
     * Releases the resources associated with this class, and removes the unnecessary files, when necessary
     *
     * @throws IOException
     */
    public void release() throws IOException {
        if (state == RecordState.RECORDING) {
            // stop and delete
            stop2();
        } else if (state == RecordState.READY) {
            waveFile.close();
        }

        if (recorder != null) {
            recorder.release();
            state = RecordState.INITIALIZING;
        }
    }

    /**
     * Method used to check for any errors during return packet from server after sending AudioChunk
     */
    @Override
    public void onProgress(String data, String command) {

        if (command.equals("RecordAudio")) {
            String errorMessage = "";
            try {
                JSONObject data2 = new JSONObject(data);
                if (data2.has("DATA")) {
                    data2 = new JSONObject(data).getJSONObject("DATA");
                    if (data2.getBoolean("result")) {
                        AudioChunkDataSource.deleteAudioChunk(data2.getString("PacketId"));
                        if (state != RecordState.RECORDING) { //if is the end of a recording session
                            //Continue sending AudioChunks
                            List<AudioChunk> list = AudioChunkDataSource.getAudioChunksBySrid(sessionId);
                            if (list != null && list.size() == 1 && list.get(0).isLast)
                                RequestManager.getInstance().recordAudio(this, list.get(0));
                        }
                    }
                } else if (data2.has("ERRORS")) {
                    JSONArray error = data2.getJSONArray("ERRORS");
                    for (int i = 0; i < error.length(); i++) {
                        JSONObject object = error.getJSONObject(i);
                        if (object.has("error_code")) {
                            int errorCode = object.getInt("error_code");
                            Log.w(getClass().getSimpleName(), "Error saving audioChunk with error: " + errorCode);
                            if (errorCode == 0 || errorCode == 1){ // session token expired
                                TokenExpiredDialog dialog = TokenExpiredDialog.getInstance();
                                dialog.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(), "token_expired");
                                break;
                            } else if (errorCode == 701) { //the user is already recording
                                errorMessage = getString(R.string.you_already_recording); //default message
                                reportError(errorMessage);
                                break;
                            } else if (errorCode == 702) { //another user is already recording
                                errorMessage = getString(R.string.another_user_already_recording); //default message
                                reportError(errorMessage);
                                break;
                            } else if (errorCode == 710) { // recording not enabled for this device
                                errorMessage = getString(R.string.error_message_device_not_enabled);
                                reportError(errorMessage);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                reportError(errorMessage);
            }
        }
    }


    /**
     * Sets the output file path. Only applied while the recorder is initializing,
     * so it should be called after initialize() and before prepare()
     *
     * @param filePath the complete file path
     */
    public void setFilePath(String filePath) {
        try {
            if (state != RecordState.INITIALIZING) {
                return;
            }
            this.filePath = filePath;
        } catch (Exception e) {
            Log.e("CDALOG", "Error setting AudioRecord path" + e.getMessage());
            state = RecordState.ERROR;
        }
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        if (RecordState.STOPPED == state) {
            Log.d("CDALOG", "recorder stopped");
            return;
        }

        this.recorder.read(buffer, 0, buffer.length); //read the PCM audio data into the buffer
        try {
            addChunk(buffer, false, false);
        } catch (Exception e) {
            Log.e("CDALOG", "Error occured in updateListener, recording is aborted");
            e.printStackTrace();
        }

    }

    /**
     * Starts recording.
     */
    public void start2() {
        if (state == RecordState.READY) {
            dataLength = 0;
            recorder.startRecording();
            recorder.read(buffer, 0, buffer.length);
            state = RecordState.RECORDING;
        } else {
            Log.e("CDALOG", "Can't start while not ready!");
            state = RecordState.ERROR;
        }
    }

    /**
     * Stops recording
     *
     * @throws IOException
     */
    public void stop2() throws IOException {
        stopRecording(false);
    }

    /**
     * Stops recording
     *
     * @throws IOException
     */
    public void stopRecording(boolean cancelled) throws IOException {
        if (state == RecordState.RECORDING) {
            recorder.stop();
            addChunk(buffer, true, cancelled);
            flushChunks();

            // Write file header have to provide some information after finish
            waveFile.seek(4); // Write size to RIFF header
            waveFile.writeInt(Integer.reverseBytes(36 + dataLength));

            waveFile.seek(40); // Write size to Subchunk2Size field
            waveFile.writeInt(Integer.reverseBytes(dataLength));

            waveFile.close();

            deleteFile();

            state = RecordState.STOPPED;
        } else {
            Log.e("CDALOG", "stop() called on illegal state");
            state = RecordState.ERROR;
        }
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Methods of the Binder class of this Service
     */
    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    /**
     * States of the recorder.
     */
    public enum RecordState {
        /**
         * Recorder inicialization state
         */
        INITIALIZING,
        /**
         * Recorder is ready to prepare the recording
         */
        READY,
        /**
         * Recorder recording state
         */
        RECORDING,
        /**
         * Recorder error state
         */
        ERROR,
        /**
         * Recorder stopped state
         */
        STOPPED
    }
}
