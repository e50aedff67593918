/*
 * Stand-in for the render engine's render-start callback.
 */
package com.baidu.ar.arplay.core.renderer;

public interface OnRenderStartedListener {
    void onRenderStarted(long timeMillis);
}
