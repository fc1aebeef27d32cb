/*
 * Resolves the remote session identity by reading the physical device SN and querying the
 * backend's device info with a blocking call. load rejects a failed status, a BASE_URL that
 * changed during the call, and a cached SN that no longer equals the one read first.
 * requireIdentity then accepts only a backend SN equal to the physical SN and a positive id, and
 * builds the identity from them.
 */
package com.selvero.xyxpos.dms.remote;

import android.content.Context;
import android.os.Looper;

import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.function.SYApiFunction;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskDeviceIdentity;

/**
 * 远程会话的稳定身份只能来自后端设备信息。
 */
public final class DmsRustDeskIdentityProvider {

    private DmsRustDeskIdentityProvider() {

    }

    /**
     * 仅接受真实物理SN实时返回自己的后端正整数设备ID；
     * 否则远端会话身份不可信。
     */
    static RustDeskDeviceIdentity requireIdentity(String physicalSn, DeviceInfoBean info) {
        // Example: SN "A1" with info SN "A1" and id 42 yields identity ("42", "A1"); an id of 0, a
        // null id, or info SN "A2" throws.
        if (physicalSn == null || physicalSn.isEmpty() || info == null
                || !physicalSn.equals(info.getDeviceSn())
                || info.getId() == null || info.getId() <= 0L) {
            throw new IllegalArgumentException("Backend device id/SN is missing or mismatched");
        }
        return new RustDeskDeviceIdentity(info.getId().toString(), info.getDeviceSn());
    }

    /** 必须在工作线程调用；网络请求会阻塞当前线程。 */
    public static RustDeskDeviceIdentity load(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Backend device identity requires worker thread");
        }
        // The SN and base URL are captured before the request so both can be rechecked after it.
        String physicalSn = DeviceIdentifierUtils.awaitDeviceSn(context);
        String clientBaseUrl = ConfigUtil.BASE_URL;
        BaseEntity<DeviceInfoBean> entity = RetrofitFactory.create(SYApiFunction.class)
                .getDevicePermissionList().blockingFirst();
        if (entity == null || entity.getCode() != 0 || !entity.isOk()
                || !clientBaseUrl.equals(ConfigUtil.BASE_URL)
                || !physicalSn.equals(DeviceIdentifierUtils.cachedDeviceSn())) {
            throw new IllegalStateException("Backend device identity response rejected");
        }
        return requireIdentity(physicalSn, entity.getData());
    }
}
