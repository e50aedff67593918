/*
 * Stand-in for the render engine's creation parameters: the sizes and density it is built with.
 */
package com.baidu.ar.arplay.core.engine;

public class ARPEngineParams {
    public int inputWidth;
    public int inputHeight;
    public int outputWidth;
    public int outputHeight;
    public float density;

    public void setInputWidth(int inputWidth) {
        this.inputWidth = inputWidth;
    }

    public void setInputHeight(int inputHeight) {
        this.inputHeight = inputHeight;
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    public void setDensity(float density) {
        this.density = density;
    }
}
