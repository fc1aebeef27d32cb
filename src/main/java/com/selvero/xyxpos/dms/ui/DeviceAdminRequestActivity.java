/*
 * Gets the user to turn on this app's device admin receiver through the system "add device admin"
 * screen, then closes. It closes at once if admin is already active or if that screen cannot be
 * launched. The activity never looks at what the user chose.
 */
package com.selvero.xyxpos.dms.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.receiver.YourDeviceOwnerReceiver;
import com.selvero.xyxpos.dms.util.FactoryResetHelper;

import me.jessyan.autosize.internal.CancelAdapt;

public class DeviceAdminRequestActivity extends Activity implements CancelAdapt {
    
    private static final String TAG = "DeviceAdminRequest";
    public static final int REQUEST_CODE_ENABLE_ADMIN = 1001;
    
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through LanguageManager before the activity attaches it, so
        // resources looked up here, such as the explanation string, come from that wrapped
        // context.
        super.attachBaseContext(LanguageManager.INSTANCE.attachActivity(base));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 检查设备管理员是否已经被激活
        if (FactoryResetHelper.isAdminActive(this)) {
            finish();
            return;
        }
        
        // 如果是首次启动，自动请求设备管理员权限
        if (savedInstanceState == null) {
            requestDeviceAdminPermission();
        }
    }
    
    private void requestDeviceAdminPermission() {
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(this, YourDeviceOwnerReceiver.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.dms_device_admin_enable_explanation));
            
            startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
        } catch (Exception e) {
            Log.e(TAG, "启动设备管理员设置失败: " + e.getMessage(), e);
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes whether the user accepted or declined, because resultCode is never read; whether
        // admin was enabled has to be checked later with FactoryResetHelper.isAdminActive.
        if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            finish();
        }
    }
}
