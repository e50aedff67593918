/*
 * Derives a stable device UUID from Settings.Secure ANDROID_ID; null when the device has none.
 */
package app.core.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdProvider {
    public Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public UUID getUuid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return null;
        }
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
    }
}
