/*
 * Reads the device's hardware figures for request parameters: storage and memory in bytes, the
 * gyroscope, and the CPU's name, cores and cpu0 frequencies (0 where a file cannot be read).
 */
package app.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class HardwareInfo {
    /**
     * Ends in a slash because readFreq appends the file name directly.
     */
    public static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";

    /**
     * {total, available} bytes of the data partition.
     */
    public static long[] getRomInfo() {
        // StatFs returns counts in bytes here, read at call time. The two values can drift apart
        // if storage changes between the calls.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }

    public static long getSdcardTotal() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    public static long getSdcardAvail() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static long getRamTotal(Context context) {
        return getMemoryInfo(context).totalMem;
    }

    public static long getRamAvail(Context context) {
        return getMemoryInfo(context).availMem;
    }

    /**
     * getMemoryInfo fills the passed object in place; both RAM getters make a fresh query on each
     * call.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    public static boolean hasGyroscope(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager and a device with no default gyroscope both give false.
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /**
     * The "Hardware" or "model name" entry of /proc/cpuinfo; empty when there is neither.
     */
    public static String getCpuName() {
        // Null text, when the file cannot be read, falls through to the empty result.
        String text = FileUtils.readFileText(new File("/proc/cpuinfo"));
        if (text != null) {
            for (String line : text.split("\n")) {
                // The first line that matches wins, whichever of the two keys it has.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // For "model name : Foo CPU" this gives "Foo CPU". With no colon, indexOf
                    // returns -1 and the whole trimmed line is returned.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        }
        return "";
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getCpuMinFreq() {
        return readFreq("cpuinfo_min_freq");
    }

    public static long getCpuMaxFreq() {
        return readFreq("cpuinfo_max_freq");
    }

    public static long getCpuCurFreq() {
        return readFreq("scaling_cur_freq");
    }

    /**
     * Any failure gives 0: a file that cannot be read, which makes trim throw on null, or text
     * that is not a number.
     */
    public static long readFreq(String name) {
        try {
            return Long.parseLong(FileUtils.readFileText(new File(CPU_FREQ_DIR + name)).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
