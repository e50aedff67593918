/*
 * Does the same orientation and size tracking for a TextureView. Each SurfaceTexture is wrapped in
 * a Surface when it becomes available, and both the available and the size-changed callbacks go
 * through handleSizeChanged. Destroy notifies the listener, resets initialization and releases the
 * wrapper. The listener gets short-side-first sizes, and rotation updates whenever an orientation
 * is announced.
 */
package app.render.surface;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

import java.util.HashMap;

/**
 * 接入SurfaceTexture事件
 */
public class TextureOrientationListener implements TextureView.SurfaceTextureListener {
    public static final String TAG = OrientationCallback.class.getSimpleName();
    //初始状态 0:竖屏  1:横屏
    public int orientation = 0;
    //是否初始化
    public boolean isInitialized = false;

    public SurfaceSizeListener listener;

    /**
     * Created in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed; the listener
     * is only ever given this wrapper, never the raw SurfaceTexture.
     */
    public Surface mSurface;

    public void setListener(SurfaceSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        // The wrapper is made first because the first-change branch of handleSizeChanged hands
        // mSurface to the listener.
        handleSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        handleSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (null != listener) {
            listener.onDestroyed();
        }
        isInitialized = false;
        mSurface.release();
        // Returning true lets TextureView release the SurfaceTexture itself after this callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * Same event as OrientationCallback: landscape_operation for node avatar. landscape_left then
     * sets RotateLeft, portrait sets NoRotation, and any other string only sends the message.
     */
    public void sendOrientationEvent(String operation) {
        HashMap eventMap = new HashMap();
        eventMap.put("event_name", "landscape_operation");
        HashMap<Object, Object> data = new HashMap<>();
        data.put("node", "avatar");
        data.put("operation", operation);
        eventMap.put("event_data", data);
        ARPMessage.getInstance().sendMessage(1902, eventMap);
        //告诉渲染器，旋转图像帧
        if (null != listener && "landscape_left".equals(operation)) {
            listener.setRotation(PixelRotation.RotateLeft);
        } else if (null != listener && "portrait".equals(operation)) {
            listener.setRotation(PixelRotation.NoRotation);
        }
        Log.i("surfaceChanged2", "发送消息__" + operation);

    }

    /**
     * Shared by the available and size-changed callbacks; the surfaceTexture argument is not read,
     * and only mSurface is passed on.
     */
    public final void handleSizeChanged(SurfaceTexture surfaceTexture, final int width,
            final int height) {
        if (!isInitialized) {

            // Portrait only when width < height; a square or wider view is landscape and is
            // reported swapped, so 1920x1080 arrives as 1080, 1920.
            int currentState = width < height ? 0 : 1;
            Log.i(TAG, "surfaceChanged 初始化");
            if (null != listener) {
                if (currentState == 1) {
                    Log.i(TAG, "surfaceChanged 初始化_H");
                    listener.onSizeChanged(mSurface, height, width);
                } else {
                    Log.i(TAG, "surfaceChanged 初始化_P");
                    listener.onSizeChanged(mSurface, width, height);
                }
                // A landscape start always announces itself, and a portrait start only if
                // orientation was left at 1 by an earlier surface.
                if (currentState != orientation || currentState == 1) {
                    sendOrientationEvent(currentState == 1 ? "landscape_left" :
                            "portrait");
                    orientation = currentState;
                }
            }
            isInitialized = true;
        } else {
            int currentState = width < height ? 0 : 1;
            //横竖屏切换
            if (currentState != orientation) {
                Log.i(TAG, "surfaceChanged 转屏");
                String operation = currentState == 1 ? "landscape_left" : "portrait";
                sendOrientationEvent(operation);
                orientation = currentState;
                return;
            }

            Log.i("surfaceChanged", "landscape= " + orientation + ";  curLandscape= " + currentState);
            // Without a listener a resize is only recorded.
            if (null != listener && currentState == 1) {
                Log.i(TAG, "surfaceChanged 横屏size改变");
                listener.onSizeChanged(mSurface, height, width);

            } else if (null != listener) {
                Log.i(TAG, "surfaceChanged 竖屏size改变");
                listener.onSizeChanged(mSurface, width, height);
            }
            orientation = currentState;

        }
    }


}
