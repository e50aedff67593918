/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and streams each buffer to a
 * DigitalSocketManager listener on a background thread. A lazily created singleton holds one
 * AudioRecord. start() builds the recorder if needed, begins recording and launches RecordingTask,
 * which loops while the volatile recording flag stays set. stop() clears the flag, releases the
 * recorder and sends null to the listener as an end marker, so the next start() creates a fresh
 * AudioRecord.
 */
package app.avatar.voice;

import app.core.common.DigitalSocketManager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 录音功能类
 */
public class VoiceRecorder {
    public static final String TAG = "VoiceRecorder";
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile VoiceRecorder instance;
    public AudioRecord audioRecord;
    public int bufferSize = 0;
    /**
     * Written by start and stop on the caller's thread and read by RecordingTask's loop, hence
     * volatile.
     */
    public volatile boolean recording = false;
    public DigitalSocketManager listener;

    public static VoiceRecorder getInstance() {
        if (VoiceRecorder.instance == null) {
            synchronized (VoiceRecorder.class) {
                if (VoiceRecorder.instance == null) {
                    VoiceRecorder.instance = new VoiceRecorder();
                }
            }
        }

        return VoiceRecorder.instance;
    }

    // 开始录音：1000 开始成功，1001 外部存储不可用，1002 已在录音
    public int start(DigitalSocketManager listener) {
        // The listener is replaced even when start then returns 1001 or 1002, so a later stop
        // reports the end to this listener.
        this.listener = listener;

        if(isStorageMounted()) {
            if (!this.recording) {
                if (this.audioRecord == null) {
                    this.initRecord();
                }

                this.audioRecord.startRecording();
                this.recording = true;
                new Thread(new RecordingTask()).start();
            } else {
                return 1002;
            }

            return 1000;
        }

        return 1001;
    }

    // 停止录音
    public void stop() {
        if(this.audioRecord != null) {
            this.recording = false;

            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }

        this.notifyEnd();
    }

    public final void initRecord() {
        this.bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "bufferSizeInBytes=> " + this.bufferSize);
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
    }

    public final void onAudioData(byte[] data) {
        this.listener.sendAudio(data);
    }


    public final void notifyEnd() {
        this.listener.sendAudio(null);
    }

    public final boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public class RecordingTask implements Runnable {
        /**
         * The recorder that start() built; stop() may release it and clear the field at any time,
         * and a released recorder's read returns ERROR_INVALID_OPERATION.
         */
        public final AudioRecord record = VoiceRecorder.this.audioRecord;

        public void run() {
            // Each read asks for 2.5 times the minimum buffer size, e.g. a minimum of 1280 bytes
            // gives a 3200-byte buffer.
            ByteBuffer bb = ByteBuffer.allocate((int) (VoiceRecorder.this.bufferSize * 2.5f)).order(ByteOrder.BIG_ENDIAN);
            while(VoiceRecorder.this.recording) {
                int result = record.read(bb, bb.capacity());
                // Either error ends the loop, for instance after stop() has released the recorder.
                if(result == AudioRecord.ERROR_INVALID_OPERATION || result == AudioRecord.ERROR_BAD_VALUE) {
                    break;
                }

                // Only the bytes this read filled are sent.
                onAudioData(Arrays.copyOf(bb.array(), Math.max(result, 0)));
                bb.clear();
            }
        }
    }
}
