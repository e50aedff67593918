package app.render.surface;

import android.view.SurfaceHolder;

import com.baidu.ar.arplay.core.pixel.PixelRotation;

/**
 * monitor surfaceholder's size changes
 */
public interface HolderSizeListener {
    /**
     * 初始化，宽高变换时回调
     */
    void onSizeChanged(SurfaceHolder holder, int width, int height);

    /**
     * 释放资源
     */
    void onDestroyed();

    /**
     * 设置旋转方向
     */
    void setRotation(PixelRotation pixelRotation);
}
