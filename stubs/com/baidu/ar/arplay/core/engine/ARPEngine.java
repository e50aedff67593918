/*
 * Stand-in for the render engine's Java facade (the real one drives a native renderer that cannot
 * be had here). It renders nothing: it keeps what it is handed in public fields, so a run can see
 * what reached the engine, and loads a case by taking an existing folder as loaded.
 */
package com.baidu.ar.arplay.core.engine;

import android.os.Handler;
import android.os.Looper;

import com.baidu.ar.arplay.core.renderer.ARPRenderer;

import java.io.File;
import java.util.HashMap;

public class ARPEngine {
    public static ARPEngine instance;

    public ARPRenderer renderer = new ARPRenderer();
    public ARPEngineParams params;
    public boolean created;
    public boolean resumed;
    public CompletedListener completedListener;
    public String casePath;
    public HashMap<String, String> config = new HashMap<>();
    public volatile HashMap<String, Double> blendShape;
    public volatile int blendShapeCount;
    public int windowWidth;
    public int windowHeight;
    public int previewWidth;
    public int previewHeight;
    public int[] algoTypes;
    public volatile float[] mockLandmarks;
    public volatile long algoDataHandle;

    public interface CompletedListener {
        void completedListener();
    }

    public static synchronized ARPEngine getInstance() {
        if (instance == null) {
            instance = new ARPEngine();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void createEngine(ARPEngineParams params) {
        this.params = params;
        created = true;
    }

    public void destroyEngine() {
        created = false;
    }

    public ARPRenderer getARPRenderer() {
        return renderer;
    }

    public void setCompletedListener(CompletedListener listener) {
        completedListener = listener;
    }

    /**
     * An existing folder is taken as the loaded case, and the completed listener is then posted to
     * the main looper; any other path loads nothing.
     */
    public void loadCaseWithResPath(String path) {
        if (path == null || !new File(path).isDirectory()) {
            return;
        }
        casePath = path;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (completedListener != null) {
                    completedListener.completedListener();
                }
            }
        });
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized void setBlendShape(HashMap<String, Double> map) {
        blendShape = map;
        blendShapeCount++;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void addAlgoType(int[] types, int index) {
        algoTypes = types;
    }

    public void mockFaceAlgoHandle(long handle, float[] landmarks) {
        mockLandmarks = landmarks;
    }

    public void setAlgoDataHandle(long handle) {
        algoDataHandle = handle;
    }

    public void destroyMockAlgoHandle(long handle) {
        mockLandmarks = null;
    }
}
