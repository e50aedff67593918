/*
 * Plays the video named by a FrameMeta into a SurfaceTexture. setFrameListener creates the texture
 * and a MediaPlayer drawing into it. start prepares the player asynchronously and loops playback.
 * pause latches the newest decoded frame and its transform matrix. setFrameListener must run
 * before start, which returns early while mediaPlayer is null.
 */
package app.render.texture;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import app.ar.bridge.FrameMeta;

import java.io.IOException;

public class MediaPlayerSource implements RenderOutput {

  public int width = 1280;
  public int height = 720;
  public int textureId = -1;
  public FrameMeta dataSource;
  public int currentIndex;

  public long textureHandle = -1L;
  public SurfaceTexture surfaceTexture;
  public MediaPlayer mediaPlayer;
  public float[] transformMatrix = new float[16];

  public MediaPlayerSource(int width, int height, FrameMeta data) {
    this.width = width;
    this.height = height;
    dataSource = data;
  }


  @Override
  public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
    if (surfaceTexture == null) {
      // Wraps the current textureId. The SurfaceTexture is created once and reused, but a new
      // MediaPlayer is built on every call.
      surfaceTexture = new SurfaceTexture(textureId);
      surfaceTexture.setDefaultBufferSize(width, height);
    }
    surfaceTexture.setOnFrameAvailableListener(listener);

    mediaPlayer = new MediaPlayer();
    try {
      // The path is sourcePath joined directly with sourceFile. After an IOException the player
      // is released and cleared, so start returns early.
      mediaPlayer.setDataSource(dataSource.getSourcePath() + dataSource.getSourceFile());
      mediaPlayer.setSurface(new Surface(surfaceTexture));
    } catch (IOException e) {
      e.printStackTrace();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  public void start() {
    if (mediaPlayer == null) {
      return;
    }

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        currentIndex = 0;
        mp.start();
      }
    });

    // Restarting on completion loops the video with no end and sets currentIndex back to 0 each
    // time.
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        currentIndex = 0;
        mediaPlayer.start();
      }
    });
    mediaPlayer.prepareAsync();
  }

  @Override
  public void release() {
    if (surfaceTexture != null) {
      surfaceTexture.setOnFrameAvailableListener(null);
      surfaceTexture.release();
      surfaceTexture = null;
    }

    if (textureHandle > 0) {
      textureId = -1;
    }

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  public void resume() {

  }

  @Override
  public void pause() {
    if (surfaceTexture != null) {
      // updateTexImage moves the newest frame onto the texture and must run on the thread that
      // owns that texture's GL context. The matrix then maps texture coordinates for that frame.
      surfaceTexture.updateTexImage();
      surfaceTexture.getTransformMatrix(transformMatrix);
    }
  }
}
