/*
 * Drives the engine's lifecycle through an EngineApi. startEngine builds and configures an
 * EngineController, and the render source and output surface are attached afterwards by separate
 * calls. When the renderer reports that rendering started, the current source is paused. Every
 * other method reads engine, so startEngine must run first.
 */
package app.render.texture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.renderer.OnRenderStartedListener;

import app.ar.bridge.FrameMeta;

/**
 * 主要用于管理引擎生命周期,引擎最终输出目标，以及渲染输出源。
 */
public class EngineManager implements OnRenderStartedListener {

    public EngineApi engine;


    public void startEngine(Context context, int inputWidth, int inputHeight, int outputWidth,
            int outputHeight, SurfaceTexture.OnFrameAvailableListener frameListener) {
        engine = new EngineController(inputWidth, inputHeight, outputWidth, outputHeight);
        engine.initRenderer();
        engine.createEngine(context.getResources().getDisplayMetrics().density);
        engine.runFilterPipeline();
        engine.setFrameListener(frameListener);

        // Registering this manager is what lets onRenderStarted pause the source.
        ARPEngine.getInstance().getARPRenderer().setOnRenderStartedListener(this);
    }


    /**
     * 渲染开始时的回调，暂停渲染输出源。
     */
    @Override
    public void onRenderStarted(long timeMillis) {
        // pauseRenderOutput does nothing if no RenderOutput has been set yet.
        engine.pauseRenderOutput();
    }


    /**
     * 设置渲染输出源。
     * type 为 3 时使用 MediaPlayerSource，其余使用 TextureFrameSource。
     */
    public void setRenderOutputForType(int type, int width, int height,
            FrameMeta frameMeta) {
        RenderOutput renderOutput;
        // Type 3 picks MediaPlayerSource; every other value, 2 included, picks TextureFrameSource.
        // The two constructors take width and height in opposite order.
        switch (type) {
            case 2:
                renderOutput = new TextureFrameSource(width, height, frameMeta);
                break;
            case 3:
                renderOutput = new MediaPlayerSource(height, width, frameMeta);
                break;
            default:
                renderOutput = new TextureFrameSource(width, height, frameMeta);
                break;
        }
        engine.setRenderOutput(renderOutput);
    }

    public RenderOutput getRenderOutput() {
        return engine.getRenderOutput();
    }

    public OutputTarget getOutputTarget() {
        return engine.getOutputTarget();
    }

    public void setOutputSurface(Surface surface, int viewWidth, int viewHeight) {
        // setOutputTarget binds the surface at once with the view size and no rotation.
        OutputSurfaceTarget outputSurfaceTarget =
                new OutputSurfaceTarget(surface, viewWidth, viewHeight);
        engine.setOutputTarget(outputSurfaceTarget);
    }

    public void stopEngine() {
        engine.destroyEngine();
        engine.onResume();
    }

    public void releaseRenderOutput() {
        engine.releaseRenderOutput();
    }

    public void releaseOutputTarget() {
        engine.releaseOutputTarget();
    }


}
