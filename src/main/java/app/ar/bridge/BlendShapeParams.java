/*
 * Pairs a blend-shape map of names to Double values with a label; the constructor stores the
 * caller's map reference, so later changes stay visible.
 */
package app.ar.bridge;

import java.util.HashMap;

public class BlendShapeParams {
    public BlendShapeParams(HashMap<String, Double> blendShapes, String label) {
        this.blendShapes = blendShapes;
        this.label = label;
    }

    public HashMap<String, Double> getBlendShapes() {
        return blendShapes;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public HashMap<String, Double> blendShapes;
    public String label;
}
