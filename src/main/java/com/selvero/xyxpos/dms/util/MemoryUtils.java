/*
 * Reports total and used RAM either in bytes or as gigabytes rounded to two decimals. Total memory
 * first uses SysApiDeviceHelper's value, treated as whole gigabytes when it is positive, and
 * otherwise reads ActivityManager.MemoryInfo.totalMem. Used memory always comes from MemoryInfo as
 * totalMem minus availMem, and it is read fresh on every call.
 */
package com.selvero.xyxpos.dms.util;

import android.app.ActivityManager;
import android.content.Context;

import com.selvero.xyxpos.core.sysapi.SysApiDeviceHelper;

public class MemoryUtils {
    /**
     * 2^30 bytes, so every gigabyte figure here is binary (GiB).
     */
    private static final long BYTES_PER_GB = 1024L * 1024L * 1024L;

    // Returns total memory in Bytes
    public static long getTotalMemory(Context context) {
        int memoryGb = SysApiDeviceHelper.getTotalMemory(context);
        if (memoryGb > 0) {
            // The int is widened to long before multiplying, so 4 gives 4,294,967,296 without int
            // overflow.
            return memoryGb * BYTES_PER_GB;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    // Returns used memory in Bytes
    public static long getUsedMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        return mi.totalMem - mi.availMem;
    }

    public static double getTotalMemorySize(Context context) {
        int memoryGb = SysApiDeviceHelper.getTotalMemory(context);
        if (memoryGb > 0) {
            // The helper's whole-gigabyte value is returned as is, so this path never has a
            // fractional part, unlike the MemoryInfo path.
            return memoryGb;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        return formatMemory(mi.totalMem);
    }

    public static double getUsedMemorySize(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        return formatMemory(mi.totalMem - mi.availMem);
    }

    /**
     * Rounds to two decimals; for example 2,000,000,000 bytes is 1.8626 GB, which rounds to 186
     * hundredths and so returns 1.86. Zero or negative input gives 0.
     */
    public static double formatMemory(long memBytes) {
        if (memBytes <= 0) {
            return 0;
        }
        double memGb = (double) memBytes / BYTES_PER_GB;
        return (double) Math.round(memGb * 100) / 100;
    }
}
