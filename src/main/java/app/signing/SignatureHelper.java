/*
 * Builds a request signature by hashing the session key from TokenHolder, a constant string and
 * the current time. The session token is added only when the key does not parse as a number above
 * 10000. buildSign stores the time it used in a shared static field, so read getTimestamp after
 * buildSign to pair it with that signature.
 */
package app.signing;

import avatar.sdk.core.util.HashUtils;

import android.text.TextUtils;

/**
 * @Description 签名生成类
 */


public class SignatureHelper {

    public static String userToken;
    public static String userId;
    public static String appKey;
    public static int errorCode = -1;
    public static long timestamp;
    public static String token = "";


    public static String getAppKey() {
        return appKey;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static long getTimestamp() {
        return timestamp;
    }




    /**
     * 生成签名字符串
     *
     * @return 生成的签名字符串
     */
    public static String buildSign() {
        // Stored before hashing, so getTimestamp returns the exact value mixed into this hash.
        timestamp = System.currentTimeMillis();
        if (isUserIdValid()) {
            return HashUtils.hash(TokenHolder.getSessionKey() + "YOUR_SIGN_SECRET" + timestamp);
        } else {
            // A null key or token is concatenated as the text "null" rather than failing.
            return HashUtils.hash(TokenHolder.getSessionKey() + TokenHolder.getSessionToken() + "YOUR_SIGN_SECRET" + timestamp);
        }
    }


    /**
     * 检查用户ID是否有效
     *
     * @return 用户ID是否有效
     */
    public static boolean isUserIdValid() {
        try {
            if (TextUtils.isEmpty(TokenHolder.getSessionKey())) {
                return false;
            }
            // For example, "20000" passes, "10000" fails the bound, and "abc" throws and falls
            // into the catch, which returns false.
            long userId = Long.parseLong(TokenHolder.getSessionKey());
            return userId > 10000;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getToken() {
        return token;
    }




}
