/*
 * Fills a caller-supplied JSONObject with request parameters in three groups: user identity with a
 * token, an application id with signature and timestamp, and a wide device snapshot of OS build,
 * screen, storage, memory, CPU, sensors, network and OpenGL ES level. The user id is derived once
 * from a device UUID and cached statically for all later requests. Each method checks its inputs
 * for null and silently does nothing on null, except that addSystemInfo also logs. A JSONException
 * from put is rethrown unchecked through sneakyThrow, so callers receive it without a throws
 * clause.
 */
package app.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.signing.SignatureHelper;
import app.signing.TokenHolder;

public class SystemInfoReporter {
    /**
     * Cache shared by all callers; null means not yet computed.
     */
    public static String userId = null;

    public static String getUserId(Context context) {
        // The cache is filled only when a context is available, so a call with a null context
        // returns null and a later call with a context will still compute the id.
        if (userId == null) {
            if (context != null) {
                DeviceIdProvider idProvider = new DeviceIdProvider(context);
                UUID uuid = idProvider.getUuid();
                // A missing UUID caches the empty string, which is non-null, so later calls return
                // "" and never ask the provider again.
                userId = uuid != null ? uuid.toString() : "";
            }
        }

        return userId;
    }

    public static void addUserInfo(Context context, JSONObject httpParams) {
        try {
            if (context != null && httpParams != null) {
                httpParams.put("user_id", getUserId(context));
                httpParams.put("cuid", SignatureHelper.getToken());
            }
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }

    }

    public static void addAipInfo(JSONObject httpParams) {
        try {
            if (httpParams != null) {
                // A session key that was set is sent as it is; without one, the default -1000 is
                // set and sent.
                if (TextUtils.isEmpty(TokenHolder.getSessionKey())) TokenHolder.setSessionKey("-1000");
                String appId = TokenHolder.getSessionKey();
                // An empty key becomes 0; any text that is not an integer makes parseInt throw
                // NumberFormatException, which this catch does not handle.
                httpParams.put("aip_app_id", TextUtils.isEmpty(appId) ? 0 : Integer.parseInt(appId));
                httpParams.put("is_aip", "3");
                httpParams.put("sign", SignatureHelper.buildSign());
                httpParams.put("timestamp", SignatureHelper.getTimestamp());
            }
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void addSystemInfo(Context context, JSONObject httpParams) {
        try {
            if (context != null && httpParams != null) {
                httpParams.put("osType", "android");
                httpParams.put("os_type", "android");
                httpParams.put("engine_version", AppInfo.getEngineVersion());
                httpParams.put("app_id", AppInfo.getAppId(context));
                httpParams.put("device_id", Build.MODEL);
                httpParams.put("system_version", Build.VERSION.SDK_INT);
                httpParams.put("os_brand", Build.BRAND.toLowerCase());
                httpParams.put("os_model", Build.MODEL.toLowerCase());
                httpParams.put("os_version_sdk", Build.VERSION.SDK_INT);
                httpParams.put("os_version_release", Build.VERSION.RELEASE);
                httpParams.put("os_width_pixels", context.getResources().getDisplayMetrics().widthPixels);
                httpParams.put("os_height_pixels", context.getResources().getDisplayMetrics().heightPixels);
                httpParams.put("os_scale_pdi", context.getResources().getDisplayMetrics().densityDpi);
                // Index 0 is sent as the total and index 1 as the available amount, so the
                // returned array needs at least two elements.
                long[] romInfo = HardwareInfo.getRomInfo();
                httpParams.put("os_rom_memory", romInfo[0]);
                httpParams.put("os_rom_avail_memory", romInfo[1]);
                httpParams.put("os_sdcard_memory", HardwareInfo.getSdcardTotal());
                httpParams.put("os_sdcard_avail_memory", HardwareInfo.getSdcardAvail());
                httpParams.put("os_ram_memory", HardwareInfo.getRamTotal(context));
                httpParams.put("os_ram_avail_memory", HardwareInfo.getRamAvail(context));
                if (HardwareInfo.hasGyroscope(context)) {
                    httpParams.put("os_has_gyroscope", 1);
                } else {
                    httpParams.put("os_has_gyroscope", 0);
                }
                httpParams.put("os_cpu_name", HardwareInfo.getCpuName());
                httpParams.put("os_cpu_num_cores", HardwareInfo.getCpuCores());
                httpParams.put("os_cpu_min_freq", HardwareInfo.getCpuMinFreq());
                httpParams.put("os_cpu_max_freq", HardwareInfo.getCpuMaxFreq());
                httpParams.put("os_cpu_abi", Build.CPU_ABI);
                httpParams.put("os_cpu_cur_freq", HardwareInfo.getCpuCurFreq());
                // maxMemory is in bytes and is divided down to whole mebibytes, for example
                // 268435456 / 1048576 = 256.
                httpParams.put("os_native_heapsize", (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)));
                // Same gyroscope question as os_has_gyroscope, answered here straight from
                // SensorManager; a null SensorManager would throw NullPointerException.
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyroscope != null) {
                    httpParams.put("os_native_sensor", true);
                } else {
                    httpParams.put("os_native_sensor", false);
                }
                httpParams.put("network_type", NetworkUtils.getNetworkType(context));

                // SUPPORTED_ABIS only exists from Lollipop, so older devices report the single
                // CPU_ABI string while newer ones send a list.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    httpParams.put("os_cpu_supported_abis", Build.CPU_ABI);
                } else {
                    httpParams.put("os_cpu_supported_abis", Arrays.asList(Build.SUPPORTED_ABIS));
                }

                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                // 高16bit表示主版本号，低16bit表示次版本号
                final int glEsVersion = configurationInfo.reqGlEsVersion >> 16;
                // For example a reqGlEsVersion of 0x00030002 shifts down to 3, so only the major
                // version is sent.
                httpParams.put("gles_version", glEsVersion);


            } else {
                Logger.error("sdk: addSystemInfo context/httpParams is null!!!");
            }
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }

    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(ex) so the compiler sees the path end.
        throw (T) ex;
    }
}
