/*
 * Holds the engine setup and both ends of rendering: a RenderOutput that feeds frames in and an
 * OutputTarget the renderer draws into. Setting a RenderOutput registers this controller as its
 * frame listener and starts it. Each available frame then triggers a render with the frame's
 * timestamp before it is passed on to frameListener. Every engine call goes through the ARPEngine
 * singleton, so all instances drive the same engine.
 */
package app.render.texture;

import android.graphics.SurfaceTexture;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.engine.ARPEngineParams;
import com.baidu.ar.arplay.core.message.ARPMessage;

/**
 * 保存引擎实例，引擎对应的渲染输出，以及渲染输出实例。
 */
public class EngineController implements EngineApi, SurfaceTexture.OnFrameAvailableListener {

    /**
     * 输入分辨率
     */
    public int inputWidth = 720;
    public int inputHeight = 1280;

    /**
     * 输出分辨率
     */
    public int outputWidth = 720;
    public int outputHeight = 1280;

    /**
     * 渲染输出实例
     */
    public RenderOutput renderOutput;

    /**
     * 渲染目标
     */
    public OutputTarget outputTarget;

    /**
     * 帧回调
     */
    public SurfaceTexture.OnFrameAvailableListener frameListener;

    /**
     * The only constructor overwrites all four sizes, so the field defaults are never observed.
     */
    public EngineController(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;

        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }


    @Override
    public void setRenderOutput(RenderOutput renderOutput) {
        // A null output is ignored and the previous one stays in place.
        if (renderOutput == null) {
            return;
        }
        this.renderOutput = renderOutput;
        // Registering before start means frames produced once it starts already reach
        // onFrameAvailable.
        this.renderOutput.setFrameListener(this);
        this.renderOutput.start();
    }

    @Override
    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        //执行渲染
        long timestamp = 0L;
        // With no texture the frame renders with timestamp 0.
        if (surfaceTexture != null) {
            timestamp = surfaceTexture.getTimestamp();
        }

        // The engine draws before the external listener is told, so that listener runs after the
        // frame is rendered.
        renderFrame(timestamp);

        if (frameListener != null) {
            frameListener.onFrameAvailable(surfaceTexture);
        }
    }

    @Override
    public RenderOutput getRenderOutput() {
        return renderOutput;
    }

    @Override
    public void setOutputTarget(OutputTarget target) {
        // A null target is ignored; a non-null one is bound to the renderer as soon as it is
        // stored.
        if (target == null) {
            return;
        }
        this.outputTarget = target;
        this.outputTarget.attachSurface();
    }

    @Override
    public OutputTarget getOutputTarget() {
        return outputTarget;
    }

    @Override
    public void initRenderer() {
        // EngineManager calls this before createEngine, so the EGL environment and messaging
        // exist before the engine is built.
        ARPEngine.getInstance().getARPRenderer().setUpEGLEnv(null);
        ARPMessage.getInstance().setUp();
    }

    @Override
    public void createEngine(float density) {
        // Built from the sizes given to the constructor plus the screen density.
        ARPEngineParams params = new ARPEngineParams();
        params.setInputWidth(inputWidth);
        params.setInputHeight(inputHeight);
        params.setOutputWidth(outputWidth);
        params.setOutputHeight(outputHeight);
        params.setDensity(density);     // 屏幕密度系数
        ARPEngine.getInstance().createEngine(params);
    }

    @Override
    public void runFilterPipeline() {
        // The Lua script resets the filter pipeline to a single EngineFilter wired from camera
        // input straight to output; EngineManager runs it right after createEngine.
        String script = "filter_pipeline = function()\n" +
                "\n" +
                "    fm = ae.FilterManager:get_instance();\n" +
                "\n" +
                "\n" +
                "    engine_filter = fm:create_filter(\"EngineFilter\", \"globalEngineFilter\", true);\n" +
                "    fm:reset_pipeline();\n" +
                "\n" +
                "\n" +
                "    fm:connect_filter_to_camera(engine_filter);\n" +
                "    fm:connect_filter_to_output(engine_filter);\n" +
                "\n" +
                "end\n" +
                "\n" +
                "filter_pipeline()\n" +
                "\n";

        ARPEngine.getInstance().getARPRenderer().runLuaScriptStr(script);
    }

    @Override
    public void destroyEngine() {
        ARPEngine.getInstance().destroyEngine();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void releaseRenderOutput() {
        if (renderOutput != null) {
            // The field is not cleared, so getRenderOutput still returns the released instance.
            renderOutput.release();
        }
    }

    @Override
    public void releaseOutputTarget() {
        if (outputTarget != null) {
            outputTarget.release();
        }
    }


    public void renderFrame(long timestamp) {
        ARPEngine.getInstance().getARPRenderer().render(timestamp);
    }

    @Override
    public void pauseRenderOutput() {
        if (this.renderOutput != null) {
            this.renderOutput.pause();
        }
    }
}
