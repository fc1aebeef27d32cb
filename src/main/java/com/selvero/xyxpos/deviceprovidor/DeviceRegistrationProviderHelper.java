package com.selvero.xyxpos.deviceprovidor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the id that the registration server assigned to this device, from the device
 * registration content provider. Call it off the main thread.
 */
public final class DeviceRegistrationProviderHelper {
    private static final Uri DEVICES = Uri.parse("content://com.selvero.xyxpos.deviceprovidor/device");
    private static final String COLUMN_SN = "sn";
    private static final String COLUMN_DEVICE_ID = "deviceId";

    private DeviceRegistrationProviderHelper() {
    }

    /** The assigned id of the device with this SN; "" when there is none or no provider answers. */
    public static String getAssignedDeviceId(Context context, String sn) {
        if (context == null || sn == null || sn.isEmpty()) {
            return "";
        }
        try (Cursor cursor = context.getContentResolver().query(DEVICES, new String[]{COLUMN_DEVICE_ID},
                COLUMN_SN + "=?", new String[]{sn}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(0);
                return id == null ? "" : id.trim();
            }
        } catch (RuntimeException unavailable) {
            // No provider, or one that refuses this app: no id is known.
        }
        return "";
    }
}
