/*
 * Screen orientation helpers.
 */
package ar.render.sdk.util;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenConfig {

    public static boolean isLandscape(Context context) {
        // Reads the current configuration, so the answer can change after rotation. Square or
        // undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
