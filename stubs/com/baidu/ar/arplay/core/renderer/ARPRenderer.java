/*
 * Stand-in for the render engine's renderer. It draws nothing: it counts rendered frames, tells
 * the OnRenderStartedListener at each render, and keeps the output surfaces, input source and
 * textures it is given, so a run can see what reached it.
 */
package com.baidu.ar.arplay.core.renderer;

import android.opengl.EGLContext;
import android.view.Surface;

import com.baidu.ar.arplay.core.engine.SourceInternalTexType;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * No EGL or GL work happens here: setUpEGLEnv ignores the shared context and only sets a flag,
 * createTexture takes handles from the same nextId counter that numbers output addresses,
 * getTextureId simply narrows a handle to int, and uploadPixelToTextureFromPath only stores the
 * path.
 */
public class ARPRenderer {
    public boolean eglReady;
    public List<String> scripts = new ArrayList<>();
    public OnRenderStartedListener renderStartedListener;
    public volatile int frameCount;
    public int nextId = 1;
    public final Map<String, Output> outputs = new LinkedHashMap<>();
    public PixelRotation inputRotation;
    public SourceInternalTexType inputType;
    public final Map<Long, String> texturePaths = new LinkedHashMap<>();
    public int inputTextureId;

    public static class Output {
        public Surface surface;
        public int width;
        public int height;
        public PixelRotation rotation;
    }

    public void setUpEGLEnv(EGLContext sharedContext) {
        eglReady = true;
    }

    public void runLuaScriptStr(String script) {
        scripts.add(script);
    }

    public void setOnRenderStartedListener(OnRenderStartedListener listener) {
        renderStartedListener = listener;
    }

    public void render(long timestamp) {
        frameCount++;
        if (renderStartedListener != null) {
            renderStartedListener.onRenderStarted(timestamp);
        }
    }

    public String addOutputSurface(Surface surface, int width, int height) {
        return addOutputSurface(surface, width, height, PixelRotation.NoRotation);
    }

    public synchronized String addOutputSurface(Surface surface, int width, int height, PixelRotation rotation) {
        Output output = new Output();
        output.surface = surface;
        output.width = width;
        output.height = height;
        output.rotation = rotation;
        String address = "output_" + nextId++;
        outputs.put(address, output);
        return address;
    }

    public synchronized void removeOutputTargetByAddr(String address) {
        outputs.remove(address);
    }

    public synchronized void removeAllOutputTarget() {
        outputs.clear();
    }

    public void createInputSource(PixelRotation rotation, SourceInternalTexType type) {
        inputRotation = rotation;
        inputType = type;
    }

    public synchronized long createTexture(int target, int width, int height) {
        long handle = nextId++;
        texturePaths.put(handle, null);
        return handle;
    }

    public synchronized void uploadPixelToTextureFromPath(long handle, String path) {
        texturePaths.put(handle, path);
    }

    public int getTextureId(long handle) {
        return (int) handle;
    }

    public void setInputTexture(int target, int textureId, int width, int height) {
        inputTextureId = textureId;
    }

    public synchronized void destroyTexture(long handle) {
        texturePaths.remove(handle);
    }
}
