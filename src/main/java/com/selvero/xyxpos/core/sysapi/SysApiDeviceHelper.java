/*
 * Both getters read the SysApi only while SysApiManager reports it connected, and turn an absent
 * service or a RuntimeException from the call into 0.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.Context;

import com.paydevice.sdk.sysapi.SysApi;

/** Device totals as the vendor SysApi service reports them, in whole GB; 0 when it cannot tell. */
public final class SysApiDeviceHelper {
    private SysApiDeviceHelper() {
    }

    public static int getTotalMemory(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        try {
            // getSysApi is read outside the try, so only the vendor call's failures map to 0.
            return sysApi == null ? 0 : sysApi.getTotalMemory();
        } catch (RuntimeException unavailable) {
            return 0;
        }
    }

    public static int getTotalStorage(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        try {
            return sysApi == null ? 0 : sysApi.getTotalStorage();
        } catch (RuntimeException unavailable) {
            return 0;
        }
    }
}
