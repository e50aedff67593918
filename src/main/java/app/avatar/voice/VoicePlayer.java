/*
 * Plays a voice audio file while driving avatar blend-shape frames in step with it. enqueueAndPlay
 * queues the frames and starts a MediaPlayer. A Timer then pops one frame every 40 ms and applies
 * it through ArEngineHost, showing its label through SessionCallback, until the queue drains.
 * Playback start and completion send "emphasize" and "idle" animation events over ARPMessage and
 * log timing through logEvent. release() tears down the player and deletes the audio file, so the
 * file belongs to this class once it is passed in.
 */
package app.avatar.voice;

import app.ar.bridge.ArEngineHost;
import app.ar.bridge.BlendShapeParams;
import app.ar.bridge.SessionCallback;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.dumixhuman.dumix.DumixConstance.DumixState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 播放类
 */
public class VoicePlayer {

    public ArEngineHost engineHost;
    public SessionCallback callback;
    /**
     * Frames are consumed at one per timer tick, so the queue length times 40 ms sets how long the
     * animation runs. Concurrent because the timer thread polls it while new frames are offered.
     */
    public Queue<BlendShapeParams> pendingQueue = new ConcurrentLinkedQueue<>();
    public boolean playing = false;
    public MediaPlayer mediaPlayer;
    public long playStartTime = 0L;
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Volatile because the timer thread reads it; while it is true, ticks skip polling, so frames
     * wait until resume.
     */
    public volatile boolean paused = false;
    public File audioFile;

    public VoicePlayer(ArEngineHost engineHost, SessionCallback callback) {
        this.engineHost = engineHost;
        this.callback = callback;
    }

    // 接收到新的数据，加入队列后开始播放；与计时器的排空检查互斥，新帧不会被清掉
    public synchronized void enqueueAndPlay(List<BlendShapeParams> params, File file) {
        for (BlendShapeParams param : params) {
            pendingQueue.offer(param);
        }
        // If both the list and the queue are empty, the file is neither played nor deleted.
        if(pendingQueue.size() == 0) {
            return;
        }

        playing = true;
        play(file);
    }

    public void onIdle() {
        sendAnimationEvent("idle");
        // The idle animation is sent regardless; teardown only happens while playback is marked
        // active.
        if(!playing) {
            return;
        }
        this.playing = false;
        clearPlayback();
        release();
    }

    public void pause() {
        if(mediaPlayer != null && playing) {
            this.paused = true;
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if(mediaPlayer != null) {
            this.paused = false;
            mediaPlayer.start();
        }
    }

    public void release() {
        if(this.mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // The audio file is deleted together with the player, so it cannot be replayed after
            // release.
            audioFile.delete();
        }
    }

    public final void play(File file) {
        // A clip still playing is stopped and its file deleted before the new one starts.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                sendAnimationEvent("idle");
                long diff = System.currentTimeMillis() - playStartTime;
                // Elapsed milliseconds are converted to seconds, e.g. 2500 ms logs 2.5.
                logEvent(DumixState.RADIO_PLAY_COMPLETED, "音频播放开始到播放完毕: " + ((double) diff) / 1000F + "秒");
                release();
            }
        });


        try {
            audioFile = file;
            try (FileInputStream stream = new FileInputStream(file)) {
                mediaPlayer.setDataSource(stream.getFD());
            }
            if(mediaPlayer == null) {
                return;
            }

            mediaPlayer.prepare();
            playStartTime = System.currentTimeMillis();
            logEvent(DumixState.START_PLAY_RADIO, "音频开始播放: " + playStartTime);
            sendAnimationEvent("emphasize");
            startProgressTimer();
            paused = false;
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing plays, so the frames, the player and the file are dropped.
            clearPlayback();
            release();
        }
    }

    public final void startProgressTimer() {
        // Only one timer runs at a time; frames added by a later enqueueAndPlay join the existing
        // queue and are consumed by the running ticks.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Draining the queue cancels this timer from its own thread and marks playback
                    // finished, even if the audio is still playing.
                    synchronized (VoicePlayer.this) {
                        if (pendingQueue.size() == 0) {
                            clearPlayback();
                            return;
                        }
                    }
                    if (!paused) {
                        BlendShapeParams params = pendingQueue.poll();
                        if (engineHost != null && params != null) {
                            engineHost.applyBlendShapes(params.getBlendShapes());
                            if(!TextUtils.isEmpty(params.getLabel())) {
                                callback.showWidget(params.getLabel());
                            }
                        }
                    }
                }
            };
            // No initial delay and a 40 ms period, which is 25 frames per second.
            timer.scheduleAtFixedRate(timerTask, 0, 40);
        }
    }

    public final synchronized void clearPlayback() {
        if(pendingQueue != null && !pendingQueue.isEmpty()) {
            pendingQueue.clear();
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        playing = false;
    }

    public final void logEvent(int type, String message) {
        if(callback != null) {
            callback.onStateChanged(type, message);
        }
    }

    /**
     * chip names the animation to play on the avatar node; repeat_count is 0 in every call.
     */
    public final void sendAnimationEvent(String chip) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("event_name", "animation_operation");

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("node", "avatar");
        eventData.put("repeat_count", 0);
        eventData.put("chip", chip);
        eventData.put("operation", "play");

        message.put("event_data", eventData);
        ARPMessage.getInstance().sendMessage(1902, message);
    }
}
