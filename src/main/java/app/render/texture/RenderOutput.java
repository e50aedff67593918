/*
 * Frame source for the engine; EngineController sets its listener, then calls start.
 */
package app.render.texture;

import android.graphics.SurfaceTexture;

/**
 * 渲染输出源
 */
public interface RenderOutput {

    void setFrameListener(SurfaceTexture.OnFrameAvailableListener frameListener);

    void start();

    void pause();

    void resume();

    void release();
}
