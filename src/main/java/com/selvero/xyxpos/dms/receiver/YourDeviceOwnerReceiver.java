package com.selvero.xyxpos.dms.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvero.xyxpos.dms.R;

/**
 * The device-admin receiver (policy @xml/device_admin: wipe-data). Being admin lets a factory
 * reset fall back to DevicePolicyManager.wipeData.
 */
public class YourDeviceOwnerReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.dms_device_admin_disable_warning);
    }
}
