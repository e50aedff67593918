/*
 * Turns SurfaceHolder callbacks into size and orientation updates for a HolderSizeListener. The
 * first surfaceChanged after a create or destroy reports the size and may announce the
 * orientation. Later calls either announce a portrait/landscape flip or report a resize in the
 * same orientation. Sizes always reach the listener short side first, and each announcement goes
 * both to the ARP message bus and to the listener's setRotation.
 */
package app.render.surface;

import android.util.Log;
import android.view.SurfaceHolder;

import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

import java.util.HashMap;

/**
 * 接入surfaceholder事件
 */
public class OrientationCallback implements SurfaceHolder.Callback {
    public static final String TAG = OrientationCallback.class.getSimpleName();
    //初始状态 0:竖屏  1:横屏
    public int orientation = 0;
    //是否初始化
    public boolean isInitialized = false;

    /**
     * While this is null, the first-change branch skips the size report and the announcement, yet
     * still sets isInitialized, so that surface's first size is never delivered.
     */
    public HolderSizeListener sizeListener;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width,
            final int height) {
        if (!isInitialized) {

            // Width below height is portrait (0); a square or wider surface is landscape (1).
            int currentState = width < height ? 0 : 1;
            Log.i(TAG, "surfaceChanged 初始化");
            if (null != sizeListener) {
                if (currentState == 1) {
                    Log.i(TAG, "surfaceChanged 初始化_H");
                    // Landscape swaps the pair so the short side comes first: 1920x1080 is
                    // reported as 1080, 1920.
                    sizeListener.onSizeChanged(holder, height, width);
                } else {
                    Log.i(TAG, "surfaceChanged 初始化_P");
                    sizeListener.onSizeChanged(holder, width, height);
                }
                // A landscape start always announces itself, even when orientation already holds
                // 1, while a portrait start announces only if the last surface ended in landscape.
                if (currentState != orientation || currentState == 1) {
                    sendOrientationEvent(currentState == 1 ? "landscape_left" :
                            "portrait");
                    orientation = currentState;
                }
            }
            // surfaceDestroyed clears this so the next surface takes this branch again, while
            // orientation keeps its last value.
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
            if (null != sizeListener && currentState == 1) {
                Log.i(TAG, "surfaceChanged 横屏size改变");
                sizeListener.onSizeChanged(holder, height, width);

            } else if (null != sizeListener) {
                Log.i(TAG, "surfaceChanged 竖屏size改变");
                sizeListener.onSizeChanged(holder, width, height);
            }
            orientation = currentState;

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != sizeListener) {
            sizeListener.onDestroyed();
        }
        isInitialized = false;
    }

    /**
     * Sends a landscape_operation event for node avatar through ARPMessage, then maps
     * landscape_left to RotateLeft and portrait to NoRotation; any other string only sends the
     * message.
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
        if (null != sizeListener && "landscape_left".equals(operation)) {
            sizeListener.setRotation(PixelRotation.RotateLeft);
        } else if (null != sizeListener && "portrait".equals(operation)) {
            sizeListener.setRotation(PixelRotation.NoRotation);
        }
        Log.i("surfaceChanged2", "发送消息__" + operation);

    }
}
