/*
 * Stand-in for the licence service, which cannot be reached here. It always refuses: the answer,
 * not authorised under the app's package name, is posted to the main looper.
 */
package avatar.sdk.core.support.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AuthChecker {

    public static void check(final Context context, final AuthCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false, context.getPackageName());
            }
        });
    }
}
