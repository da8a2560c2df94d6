/*
 * Reports the free bytes on the external storage volume and whether a file of a given size fits
 * there.
 */
package com.elrotec.android.util;

import android.os.Environment;
import android.os.StatFs;

public class ExternalStorageUtils {

    public static long getAvailableSize() {
        StatFs tFileStats = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Casting before multiplying makes the product long arithmetic.
        return (long) tFileStats.getFreeBlocks() * tFileStats.getBlockSize();
    }

    public static boolean isAvaliableDownloadFile(long filesize) {
        long availableSize = getAvailableSize();
        return availableSize > filesize;
    }

}
