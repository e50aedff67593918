/*
 * Fills one JSONObject through SystemInfoReporter's user, AIP and system methods, using a fixed
 * Android ID and a cleared user id and session key. It then checks the derived user id, app id,
 * signature and device fields. It also checks the URLs ServerUrls builds from baseUrl.
 */
package app.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import app.signing.TokenHolder;
import avatar.sdk.core.util.HashUtils;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoReporterTest {

    @Test
    public void requestParametersAreFilledFromTheDeviceAndSigned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's settings provider holds this ID, and the user id is derived from it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Clearing the cached userId forces it to be recomputed from ANDROID_ID.
        SystemInfoReporter.userId = null;
        TokenHolder.setSessionKey(null);
        JSONObject params = new JSONObject();
        SystemInfoReporter.addUserInfo(context, params);
        SystemInfoReporter.addAipInfo(params);
        SystemInfoReporter.addSystemInfo(context, params);

        // The user id is the name-based UUID of the Android ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("device-1".getBytes("UTF-8")).toString(), params.get("user_id"));
        // With no session key set, aip_app_id falls back to -1000.
        assertEquals(-1000, params.getInt("aip_app_id"));
        // The sign hashes the app id, session token, sign secret and the timestamp written into
        // params, in that order.
        assertEquals(HashUtils.hash("-1000" + TokenHolder.getSessionToken() + "YOUR_SIGN_SECRET"
                + params.getLong("timestamp")), params.get("sign"));
        assertEquals(context.getPackageName(), params.get("app_id"));
        assertEquals(Runtime.getRuntime().availableProcessors(), params.getInt("os_cpu_num_cores"));
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, params.getInt("os_width_pixels"));
        assertEquals("mobile", params.get("network_type"));
        assertTrue(params.has("os_ram_memory") && params.has("gles_version") && params.has("os_rom_avail_memory"));
        // A session key that was set is sent, not the default.
        TokenHolder.setSessionKey("20001");
        SystemInfoReporter.addAipInfo(params);
        // A second addAipInfo overwrites the earlier -1000 in the same object.
        assertEquals(20001, params.getInt("aip_app_id"));

        ServerUrls.baseUrl = "http://127.0.0.1:1";
        // Each URL is baseUrl followed by a fixed path.
        assertEquals("http://127.0.0.1:1/ar-client/capacity/conf", ServerUrls.capacityConfUrl());
        assertEquals("http://127.0.0.1:1/artrack-bos/content/authentication", ServerUrls.authenticationUrl());
    }
}
