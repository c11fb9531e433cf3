package com.dornetix.cda.Utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records uncompressed PCM audio (44100 Hz, mono or stereo, 8 or 16 bits) into a WAVE file, the
 * way RecordService records its chunks. Sequence: constructor, setOutputFile, prepare, start,
 * stop, release.
 */
public class AudioRecorder implements AudioRecord.OnRecordPositionUpdateListener {

    private static final int SAMPLE_RATE = 44100;

    private AudioRecord recorder;
    private short bitsPerSample;
    private short channelCount;
    private int notificationPeriod; //in samples
    private byte[] buffer;
    private String filePath;
    private RandomAccessFile waveFile;
    private int dataLength;
    private boolean recording;

    /**
     * @param audioSource   see MediaRecorder.AudioSource
     * @param channelConfig AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO
     * @param encoding      AudioFormat.ENCODING_PCM_8BIT or ENCODING_PCM_16BIT
     * @throws Exception when the AudioRecord cannot be initialized
     */
    public AudioRecorder(int audioSource, int channelConfig, int encoding) throws Exception {
        bitsPerSample = (short) ((encoding == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8);
        channelCount = (short) ((channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);
        notificationPeriod = (SAMPLE_RATE * 120) / 1000;

        int bufferSize = (2 * notificationPeriod) * channelCount * bitsPerSample / 8;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, encoding);
        if (bufferSize < minSize) {
            bufferSize = minSize;
            notificationPeriod = bufferSize / (2 * bitsPerSample * channelCount / 8);
        }

        recorder = new AudioRecord(audioSource, SAMPLE_RATE, channelConfig, encoding, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new Exception("AudioRecord initialization failed");
        }
        recorder.setRecordPositionUpdateListener(this);
        recorder.setPositionNotificationPeriod(notificationPeriod);
    }

    public void setOutputFile(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Creates the file with a WAVE header whose sizes are filled in by stop.
     */
    public void prepare() throws IOException {
        waveFile = new RandomAccessFile(filePath, "rw");
        waveFile.setLength(0);
        waveFile.writeBytes("RIFF");
        waveFile.writeInt(0);
        waveFile.writeBytes("WAVE");
        waveFile.writeBytes("fmt ");
        waveFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        waveFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        waveFile.writeShort(Short.reverseBytes(channelCount));
        waveFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        waveFile.writeInt(Integer.reverseBytes(SAMPLE_RATE * channelCount * bitsPerSample / 8)); // Byte rate
        waveFile.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // Block align
        waveFile.writeShort(Short.reverseBytes(bitsPerSample));
        waveFile.writeBytes("data");
        waveFile.writeInt(0);

        buffer = new byte[notificationPeriod * bitsPerSample / 8 * channelCount];
        dataLength = 0;
    }

    public void start() {
        recorder.startRecording();
        recording = true;
    }

    /**
     * Stops, writes the last samples and the final sizes into the header, and closes the file.
     */
    public void stop() throws IOException {
        if (!recording)
            return;
        recording = false;
        recorder.stop();
        writeSamples();

        waveFile.seek(4); // RIFF chunk size
        waveFile.writeInt(Integer.reverseBytes(36 + dataLength));
        waveFile.seek(40); // data sub-chunk size
        waveFile.writeInt(Integer.reverseBytes(dataLength));
        waveFile.close();
        waveFile = null;
    }

    public void release() throws IOException {
        if (recording)
            stop();
        if (waveFile != null) {
            waveFile.close();
            waveFile = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void writeSamples() {
        try {
            int read = recorder.read(buffer, 0, buffer.length);
            if (read > 0) {
                waveFile.write(buffer, 0, read);
                dataLength += read;
            }
        } catch (IOException e) {
            Log.e("CDALOG", "Error writing audio data: " + e.getMessage());
        }
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        if (recording)
            writeSamples();
    }
}
