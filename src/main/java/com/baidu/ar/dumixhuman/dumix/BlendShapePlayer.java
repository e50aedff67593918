/*
 * Pushes one stored frame per 40 ms tick, 25 a second, to a DigitalHuman from a single-thread
 * scheduler. setDataSource copies the frames, and start rewinds and then calls resume. pause keeps
 * currentPosition, while stop resets it. After the last frame, the completion listener runs on the
 * scheduler thread and the scheduler shuts itself down.
 */
package com.baidu.ar.dumixhuman.dumix;

import app.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BlendShapePlayer {

    public ScheduledExecutorService scheduler; // 计划任务调度
    public int currentPosition; // 表情播放的当前进度
    public List<HashMap<String, Double>> frames = new ArrayList<HashMap<String, Double>>(); // 播放的表情帧

    public DigitalHuman digitalHuman; // 数字人实例
    public OnCompletionListener onCompletionListener; // 播放完成回调

    public interface OnCompletionListener {
        void onCompletion();
    }

    public BlendShapePlayer(DigitalHuman digitalHuman) {

        this.digitalHuman = digitalHuman;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {

        this.onCompletionListener = onCompletionListener;
    }

    public synchronized void setDataSource(List<HashMap<String, Double>> frames) {

        // Copies the frames into the player's own list, so later changes to the caller's list do
        // not change playback.
        this.frames.clear();
        this.frames.addAll(frames);
    }

    public void start() {

        currentPosition = 0;
        resume();
    }

    public void pause() {

        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    public void resume() {
        // Shuts down any earlier scheduler so it stops scheduling ticks; a new executor is needed
        // because a shut-down one accepts no tasks.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The ticks stop their own scheduler, not one that the completion listener starts.
        final ScheduledExecutorService ticker = scheduler;
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Frames are read under the same lock that setDataSource and release take.
                synchronized (BlendShapePlayer.this) {
                    // The bounds check makes ticks past the end, or on an empty list, do nothing.
                    if (frames != null && currentPosition >= 0 && currentPosition < frames.size()) {
                        HashMap<String, Double> frame = frames.get(currentPosition);
                        if (digitalHuman != null) {
                            digitalHuman.setBlendShape(frame);
                        }
                        currentPosition++;
                        Logger.debug("BlendShapePlayer", "currentPosition : " + currentPosition + " len:" + frames.size());
                        // With 3 frames, the third tick raises currentPosition to 3, fires
                        // onCompletion once and stops the scheduler.
                        if (currentPosition == frames.size()) {
                            Logger.debug("BlendShapePlayer", "onCompletion ");
                            if (onCompletionListener != null) {
                                onCompletionListener.onCompletion();
                            }
                            ticker.shutdown();
                        }
                    }
                }
            }
        }, 0, 40L, TimeUnit.MILLISECONDS);
    }

    public void stop() {

        currentPosition = 0;
        pause();
    }

    public synchronized void release() {

        frames.clear();
        stop();
    }
}
