/*
 * Process-wide static store for the session key and token that SignatureHelper reads when it
 * builds a sign. The setters overwrite the previous value without checks, so call them before
 * buildSign.
 */
package app.signing;

/**
 * @Description 认证信息持有类
 */


public class TokenHolder {

    /**
     * This value also decides which branch SignatureHelper.isUserIdValid takes.
     */
    public static String sessionKey;
    public static String sessionToken;


    /**
     * 设置token
     *
     * @param sessionKey 会话密钥
     */
    public static void setSessionKey(String sessionKey) {
        TokenHolder.sessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return TokenHolder.sessionKey;
    }

    /**
     * 设置token
     *
     * @param sessionToken 会话令牌
     */
    public static void setSessionToken(String sessionToken) {
        TokenHolder.sessionToken = sessionToken;
    }


    public static String getSessionToken() {
        return TokenHolder.sessionToken;
    }

    /**
     * 清除会话，当前为空实现
     */
    public static void clearSession(String session) {
    }
}
