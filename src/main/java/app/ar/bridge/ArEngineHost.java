/*
 * Hosts the ARPEngine singleton for a camera-style preview, combining an EngineManager renderer,
 * touch input and an SDK message handler. The constructor builds these in a fixed order. A
 * FrameMeta created from the debug directory picks the render output type before the engine
 * starts. SurfaceSizeListener callbacks attach the output surface once, guarded by surfaceReady,
 * and release it on destroy. resume and pause drive the lifecycle, and release tears everything
 * down.
 */
package app.ar.bridge;

import app.render.texture.EngineManager;
import app.render.surface.SurfaceSizeListener;
import ar.render.sdk.util.ScreenConfig;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.engine.ARPTouchInput;
import com.baidu.ar.arplay.core.pixel.PixelRotation;
import com.baidu.ar.arplay.message.ArSdkMessageHandler;

import java.util.HashMap;

/**
 * 渲染器
 */
public class ArEngineHost implements SurfaceSizeListener {

    public Context appContext;
    public Context hostContext;
    public EngineManager renderer;

    public ArSdkMessageHandler messageHandler;

    public ARPTouchInput touchInput;

    public FrameMeta frameMeta;

    /**
     * Guards resume against repeated calls; pause always clears it.
     */
    public boolean resumed = false;
    /**
     * Set by the first onSizeChanged so later size changes do not reattach the surface;
     * onDestroyed clears it so the next surface is attached again.
     */
    public boolean surfaceReady = false;
    public int previewWidth = 0;
    public int previewHeight = 0;

    /**
     * @param context
     *            Android Context
     * @param view_w
     *            预览的宽
     * @param view_h
     *            预览的高
     * @param outputWidth
     *            渲染窗口(Surface)的宽
     * @param outputHeight
     *            渲染窗口(Surface)的高
     * @param frameListener
     *            帧可用回调
     */
    public ArEngineHost(Context context, int view_w, int view_h, int outputWidth, int outputHeight,
            SurfaceTexture.OnFrameAvailableListener frameListener) {
        hostContext = context;
        previewWidth = view_w;
        previewHeight = view_h;
        appContext = context.getApplicationContext();

        // Must exist before setupScreen runs, because setupScreen configures it.
        touchInput = new ARPTouchInput(Looper.getMainLooper());

        this.setupScreen();

        messageHandler = new ArSdkMessageHandler(appContext);
        messageHandler.registerMessage();

        frameMeta = new FrameMeta(DebugConfig.debugDir+"img_seg/");
        // The source type read from frameMeta selects which render output is created; it is
        // applied only after startEngine.
        int outputType = frameMeta.getSourceTypeEnum();
        renderer = new EngineManager();
        renderer.startEngine(context, view_w, view_h, outputWidth, outputHeight, frameListener);
        renderer.setRenderOutputForType(outputType, view_w, view_h, frameMeta);

        Log.i("99999", "width=" + view_w + "; height=" + view_h);
    }

    /**
     * Returns true once the event has been forwarded, and false only when there is no touch input.
     */
    public boolean dispatchTouch(MotionEvent event) {
        if (touchInput != null) {
            touchInput.onTouchEvent(event);
            return true;
        }
        return false;
    }


    public void applyBlendShapes(HashMap<String, Double> map)
    {
        ARPEngine.getInstance().setBlendShape(map);
    }

    /**
     * 激活渲染器，已处于resume状态时直接返回
     */
    public void resume() {
        if (resumed) {
            return;
        }
        resumed = true;

        if (touchInput != null) {
            touchInput.onResume();
        }

        // Resumes the render output only when one is set.
        if (renderer != null && renderer.getRenderOutput() != null) {
            renderer.getRenderOutput().resume();
        }
        ARPEngine.getInstance().resume();
    }

    public void pause() {
        resumed = false;

        if (touchInput != null) {
            touchInput.onPause();
        }

        ARPEngine.getInstance().pause();
    }

    /**
     * 释放消息处理、渲染引擎及ARPEngine实例
     */
    public void release() {
        // Releases the message handler first, then stops the renderer's engine, and finally
        // releases the ARPEngine singleton.
        messageHandler.release();
        renderer.stopEngine();
        ARPEngine.releaseInstance();
    }


    @Override
    public void setRotation(PixelRotation rotation) {
        this.renderer.getOutputTarget().attachSurface(rotation);
        // RotateLeft is the only rotation treated as landscape for touch input; every other value
        // sets portrait.
        if(rotation == PixelRotation.RotateLeft) {
            touchInput.setScreenOrientationLandscape(true);
        }
        else {
            touchInput.setScreenOrientationLandscape(false);
        }
    }

    @Override
    public void onSizeChanged(Surface surface, int width, int height) {
        // For example, a first call with 1080x1920 sets that surface and window size and passes
        // the stored preview size; a later 1920x1080 call before onDestroyed only re-sets the
        // flag.
        if (!surfaceReady) {
            renderer.setOutputSurface(surface, width, height);
            ARPEngine.getInstance().setWindowSize(width, height);
            ARPEngine.getInstance().setPreviewSize(previewWidth, previewHeight);
        }

        surfaceReady = true;
    }

    @Override
    public void onDestroyed() {
        // Releases both the render output and the output target, then clears the flag so the next
        // onSizeChanged reattaches a surface.
        renderer.releaseRenderOutput();
        renderer.releaseOutputTarget();

        surfaceReady = false;
    }

    public final void setupScreen() {
        boolean landscape = ScreenConfig.isLandscape(appContext);
        touchInput.setScreenOrientationLandscape(landscape);
        // The resource display metrics give the pixel width and height handed to the touch input.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        touchInput.setScreenWidthHight(screenWidth, screenHeight);
        touchInput.setEnginSoLoaded(true);
    }

    static {
        // Runs once when the class initializes, before any constructor, loading EglCore ahead of
        // AREngineCpp.
        System.loadLibrary("EglCore");
        System.loadLibrary("AREngineCpp");
    }



}
