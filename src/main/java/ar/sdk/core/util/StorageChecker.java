/*
 * Checks the free space on external storage before a download.
 */
package ar.sdk.core.util;

import android.os.Environment;

public class StorageChecker {

    public static boolean hasEnoughSpace(int megabytes) {
        return Environment.getExternalStorageDirectory().getUsableSpace() >= megabytes * 1024L * 1024L;
    }
}
