package app.render.surface;

import android.view.Surface;

import com.baidu.ar.arplay.core.pixel.PixelRotation;

/**
 * monitor surface's size changes
 */
public interface SurfaceSizeListener {
    /**
     * 初始化，宽高变换时回调
     */
    void onSizeChanged(Surface surface, int width, int height);

    /**
     * 释放资源
     */
    void onDestroyed();

    /**
     * 设置旋转方向
     */
    void setRotation(PixelRotation pixelRotation);
}
