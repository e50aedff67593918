/*
 * Callback contract for session results, widget display, session listener setup and model loading.
 */
package app.ar.bridge;

import app.core.common.SessionInfo;

/**
 * 会话结果回调
 */
public interface SessionCallback {

    void onUnitSessionResult(String resultType);

    void showWidget(String widget);

    void setListener(SessionInfo sessionInfo);

    void loadModel(int type, String path);
}
