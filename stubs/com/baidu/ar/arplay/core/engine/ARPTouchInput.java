/*
 * Stand-in for the render engine's touch input: keeps the screen set-up and counts the touches
 * that reach it while resumed.
 */
package com.baidu.ar.arplay.core.engine;

import android.os.Looper;
import android.view.MotionEvent;

public class ARPTouchInput {
    public Looper looper;
    public boolean resumed;
    public boolean landscape;
    public int screenWidth;
    public int screenHeight;
    public boolean soLoaded;
    public int touchCount;

    public ARPTouchInput(Looper looper) {
        this.looper = looper;
    }

    public void onTouchEvent(MotionEvent event) {
        touchCount++;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void setScreenOrientationLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setScreenWidthHight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setEnginSoLoaded(boolean loaded) {
        soLoaded = loaded;
    }
}
