/*
 * Static helpers for the device-management code that read the cached device serial number,
 * debounce taps, and format the Wi-Fi MAC address.
 */
package com.selvero.xyxpos.dms.util;

import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;

public class LibAppUtils {

    private static final String TAG = "LibAppUtils";
    /**
     * 快速点击间隔时间 ms
     */
    private static final long FAST_CLICK_DELAY_TIME = 500;
    /**
     * 最后点击时间, 快速点击判断
     */
    private static long lastClickTime;

    /**
     * Never returns null: TextUtils.isEmpty treats null and empty alike, so either case logs a
     * warning and returns an empty string.
     */
    public static String getSn() {
        String sn = DeviceIdentifierUtils.cachedDeviceSn();
        if (!TextUtils.isEmpty(sn)) {
            return sn;
        }
        Log.w(TAG, "设备SN尚未就绪");
        return "";
    }

    /**
     * 判断是否为快速点击, 间隔是500ms
     *
     * @return 是否为快速点击
     */
    public static boolean isFastClick() {
        // The class lock makes the read, compare and write of lastClickTime atomic across threads.
        // The stamp is refreshed even on a fast click, so taps at 0, 300 and 700 ms return false,
        // true, true, because each gap (300, then 400) is under 500.
        synchronized (LibAppUtils.class) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastClickTime < FAST_CLICK_DELAY_TIME) {
                lastClickTime = currentTimeMillis;
                return true;
            }
            lastClickTime = currentTimeMillis;
            return false;
        }
    }

    public static String getNetWorkWifiMac() {
        final String[] wifiMac = NetworkUtil.getWifiMac();
        String wifiMacString = null;

        // Element 0 is used only when element 2 is the text true; otherwise, or when element 0 is
        // empty, the result is an empty string, and an address such as a1:b2 comes back as A1:B2.
        if (TextUtils.equals(wifiMac[2], "true")) {
            wifiMacString = wifiMac[0];
        }
        if (TextUtils.isEmpty(wifiMacString)) {
            return "";
        }
        return wifiMacString.toUpperCase();
    }
}
