/*
 * Callback contract for session results, widget display, text results and state reports.
 */
package app.ar.bridge;

import app.core.common.SessionInfo;

/**
 * 会话结果回调
 */
public interface SessionCallback {

    void onUnitSessionResult(String result);

    void showWidget(String widget);

    void onTextResult(SessionInfo sessionInfo);

    void onStateChanged(int state, String message);
}
