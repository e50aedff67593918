/*
 * Mutable holder for a session's id, enabled flag and token. The fields are public, so the getters
 * and setters are only one of two ways to reach the same values.
 */
package app.core.common;

/**
 * @Description 会话信息
 */


public class SessionInfo {

    public String sessionId;
    public boolean enabled;
    public String token;


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
