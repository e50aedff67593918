/*
 * Result of the licence check: whether the app is authorised, and the name it was checked under.
 */
package avatar.sdk.core.support.auth;

public interface AuthCallback {
    void onResult(boolean authorised, String name);
}
