/*
 * Receives text results, partial or final, as SessionInfo objects, along with error messages.
 */
package app.core.common;

public interface MessageCallback {
    void onFinalResult(SessionInfo info);

    void onPartialResult(SessionInfo info);

    void onFailure(String error);
}
