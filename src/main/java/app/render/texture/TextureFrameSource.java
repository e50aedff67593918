/*
 * Feeds the renderer with still images from a FrameMeta in place of a live camera.
 * setFrameListener builds a 2D input texture in ARPEngine and uploads the first frame's image. A
 * timer then calls the stored listener every 40 ms. Each pause call moves to the next frame and
 * passes its landmarks to ARPEngine as mock face data. The timer and listener are shared state, so
 * setFrameListener should run before resume or start, and release tears down the texture, the
 * timer and the mock handle.
 */
package app.render.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.engine.SourceInternalTexType;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

import app.ar.bridge.FrameMeta;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 模拟数据源，定时从资源中取数据
 */
public class TextureFrameSource implements RenderOutput {

  public int width = 1280;
  public int height = 720;
  public int frameIndex = 0;
  public int textureId = -1;

  public FrameMeta dataSource;

  public long textureHandle = -1L;
  public long algoHandle = -1;
  public Timer frameTimer;
  public TimerTask frameTask;
  public SurfaceTexture.OnFrameAvailableListener frameListener;

  public TextureFrameSource(int width, int height, FrameMeta data) {
    this.width = width;
    this.height = height;
    dataSource = data;
    int[] algoTypes = new int[1];
    algoTypes[0] = 10;
    algoHandle = -1;

    // Registers the one-element algorithm type list with the engine when the source is built,
    // before pause starts pushing mock data for it.
    ARPEngine.getInstance().addAlgoType(algoTypes, 0);
  }

  @Override
  public void setFrameListener(final SurfaceTexture.OnFrameAvailableListener listener) {
    // Setup runs only while textureId is -1, so later calls only swap the listener. release puts
    // it back to -1 when a texture was created, so the next call rebuilds it.
    if (textureId == -1) {
      ARPEngine.getInstance().getARPRenderer().createInputSource(PixelRotation.NoRotation,
          SourceInternalTexType.INTERNAL_2D_TEX);

      textureHandle = ARPEngine.getInstance().getARPRenderer().createTexture(GLES20.GL_TEXTURE_2D, width, height);
      // With no frames the texture is created but left empty. Otherwise it gets the image at
      // sourcePath plus the current frame's key, which is frame 0 on first setup.
      if (dataSource.getFrames() != null && dataSource.getFrames().size() > 0) {
        ARPEngine.getInstance().getARPRenderer().uploadPixelToTextureFromPath(textureHandle,
            dataSource.getSourcePath() + dataSource.getFrames().get(frameIndex).getKey());
      }
      textureId = ARPEngine.getInstance().getARPRenderer().getTextureId(textureHandle);

      ARPEngine.getInstance().getARPRenderer().setInputTexture(GLES20.GL_TEXTURE_2D, textureId, width, height);
    }
    frameListener = listener;
  }

  @Override
  public void release() {
    if (textureHandle > 0) {
      ARPEngine.getInstance().getARPRenderer().destroyTexture(textureHandle);

      textureId = -1;
    }

    if (frameTimer != null) {
      frameTimer.cancel();
      frameTimer.purge();
      frameTimer = null;

      // The task is cancelled and cleared together with the timer, so a later resume or start
      // schedules a fresh pair.
      frameTask.cancel();
      frameTask = null;
    }

    ARPEngine.getInstance().destroyMockAlgoHandle(algoHandle);
  }

  @Override
  public void resume() {
    startFrameTimer();
  }

  @Override
  public void pause() {
    if (dataSource.getFrames() != null && dataSource.getFrames().size() > 0) {
      int frameSize = dataSource.getFrames().size();
      frameIndex++;
      // Wraps the index around the list: with 3 frames, index 2 becomes 3 % 3 = 0.
      frameIndex = frameIndex % frameSize;

      ARPEngine.getInstance().mockFaceAlgoHandle(algoHandle, dataSource.getFrames().get(frameIndex).getLandmarks());
      ARPEngine.getInstance().setAlgoDataHandle(algoHandle);
    }
  }

  @Override
  public void start() {
    startFrameTimer();
  }

  /**
   * synchronized and the null check stop resume and start from stacking a second timer. The task
   * runs on the timer's own thread and passes null as the SurfaceTexture.
   */
  public final synchronized void startFrameTimer() {
    if (frameTimer == null) {
      frameTimer = new Timer();
      frameTask = new TimerTask() {
        @Override
        public void run() {
          if (frameListener != null) {
            frameListener.onFrameAvailable(null);
          }
        }
      };
      //每40ms触发一次帧回调
      frameTimer.scheduleAtFixedRate(frameTask, 0, 40);
    }
  }

}
