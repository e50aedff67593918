/*
 * Renderer destination: attach binds it, optionally rotated; release unbinds.
 */
package app.render.texture;

import com.baidu.ar.arplay.core.pixel.PixelRotation;

/**
 * 渲染目标。
 */
public interface OutputTarget {
    void attachSurface();

    void attachSurface(PixelRotation rotation);

    void release();

}
