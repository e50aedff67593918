package app.core.common;

import java.util.HashMap;

/**
 * @Description  音频统计数据监听
 */
public interface AudioStatsListener {
    void onStats(HashMap<String, Double> stats, boolean isPlayEnd,boolean isFromCache,String sessionId);
}
