/*
 * Result holder that carries either a list of frames, each a map from String keys to Double
 * values, or an error message.
 */
package com.baidu.ar.digitalman.bean;

import java.util.HashMap;
import java.util.List;

public class BlendShapeResponse {
    public List<HashMap<String, Double>> blendShapeMaps;
    public String errorMsg;

    public BlendShapeResponse() {
    }

    /**
     * Success case: errorMsg is set to null, so callers can test it to tell the two cases apart.
     */
    public BlendShapeResponse(List<HashMap<String, Double>> blendShapeMaps) {
        this.blendShapeMaps = blendShapeMaps;
        this.errorMsg = null;
    }

    /**
     * Error case: blendShapeMaps stays null.
     */
    public BlendShapeResponse(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<HashMap<String, Double>> getBlendShapeMaps() {
        return blendShapeMaps;
    }

    public void setBlendShapeMaps(List<HashMap<String, Double>> blendShapeMaps) {
        this.blendShapeMaps = blendShapeMaps;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
