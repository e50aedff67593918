/*
 * Receives blend-shape values keyed by name, plus initial and last flags and an error message.
 */
package app.core.common;

import java.util.HashMap;

/**
 * @Description  音频统计数据监听
 */
public interface AudioStatsListener {
    void onBlendShape(HashMap<String, Double> blendShape, boolean initial, boolean last, String errorMessage);
}
