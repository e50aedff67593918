/*
 * Engine operations EngineManager calls; in EngineController, setRenderOutput starts the output it
 * receives and setOutputTarget attaches its target at once.
 */
package app.render.texture;

import android.graphics.SurfaceTexture;

public interface EngineApi {
    void setRenderOutput(RenderOutput renderOutput);

    RenderOutput getRenderOutput();

    void setOutputTarget(OutputTarget target);

    OutputTarget getOutputTarget();

    void initRenderer();

    void createEngine(float density);

    void runFilterPipeline();

    void destroyEngine();

    void onResume();

    void releaseRenderOutput();

    void releaseOutputTarget();

    void pauseRenderOutput();

    void setFrameListener(SurfaceTexture.OnFrameAvailableListener frameListener);

}
