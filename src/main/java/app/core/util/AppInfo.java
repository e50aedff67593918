/*
 * Identifies the library and the app that hosts it.
 */
package app.core.util;

import android.content.Context;

public class AppInfo {
    public static final String ENGINE_VERSION = "1.0.0";

    public static String getEngineVersion() {
        return ENGINE_VERSION;
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
