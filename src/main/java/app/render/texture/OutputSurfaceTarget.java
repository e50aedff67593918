/*
 * Binds an Android Surface to the ARP renderer as an output of the given view size. It keeps the
 * address the renderer returns so that a later attach replaces its own earlier binding.
 */
package app.render.texture;

import android.view.Surface;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

/**
 * 输出目标测视图
 */
public class OutputSurfaceTarget implements OutputTarget {

    public int width = 720;
    public int height = 1280;

    public String outputAddress = null;

    public Surface surface = null;

    /**
     * @param viewWidth  输出的有效View宽
     * @param viewHeight 输出的有效View高
     */
    public OutputSurfaceTarget(Surface surface, int viewWidth, int viewHeight) {
        this.surface = surface;
        this.width = viewWidth;
        this.height = viewHeight;
    }


    @Override
    public void attachSurface() {
        //先释放掉之前的绑定。
        if (outputAddress != null) {
            // Removes only the binding this instance made, found by the address from its last
            // attach.
            ARPEngine.getInstance().getARPRenderer().removeOutputTargetByAddr(outputAddress);
        }
        outputAddress =
                ARPEngine.getInstance().getARPRenderer().addOutputSurface(surface, width, height);
    }

    @Override
    public void attachSurface(PixelRotation rotation) {
        //先释放掉之前的绑定。
        if (outputAddress != null) {
            ARPEngine.getInstance().getARPRenderer().removeOutputTargetByAddr(outputAddress);
        }
        // addOutputSurface receives height, width for RotateLeft (1280, 720 for a 720x1280 target)
        // and width, height for any other rotation.
        int targetHeight = width, targetWidth = height;
        if (rotation != PixelRotation.RotateLeft) {
            targetHeight = height;
            targetWidth = width;
        }
        outputAddress = ARPEngine.getInstance().getARPRenderer()
                .addOutputSurface(surface, targetWidth, targetHeight, rotation);
    }

    @Override
    public void release() {
        // Removes every output target from the renderer, not only this one, and leaves
        // outputAddress set.
        ARPEngine.getInstance().getARPRenderer().removeAllOutputTarget();
    }
}
