package com.selvero.xyxpos.dms.bean.push;

/**
 * @Package : com.selvero.xyxpos.dms.bean.push
 * @ClassName : DeviceActionParams
 * @Description : 设备action
 */
public enum DeviceActionParams {
    ACTION_DEVICE_TEST("DEVICE_TEST"),//测试
    ACTION_DEVICE_REMOTE_CONTROL("DEVICE_REMOTE_CONTROL"),//远程控制
    ACTION_DEVICE_GET_LOG("DEVICE_GET_LOG"),//获取设备日志
    ACTION_DEVICE_BRIGHTNESS_ADJUSTMENT("DEVICE_BRIGHTNESS_ADJUSTMENT"),//屏幕亮度调节
    ACTION_DEVICE_MEDIA_VOLUME("DEVICE_MEDIA_VOLUME"),//设备音量调节媒体音量
    ACTION_DEVICE_NOTICE_VOLUME("DEVICE_NOTICE_VOLUME"),//提示音量
    ACTION_DEVICE_ALARM_CLOCK_VOLUME("DEVICE_ALARM_CLOCK_VOLUME"),//闹钟音量
    ACTION_DEVICE_RESTART("DEVICE_RESTART"),//设备重启
    ACTION_DEVICE_SHUTDOWN("DEVICE_SHUTDOWN"),//设备关机
    ACTION_DEVICE_RECOVERY_FACTORY("DEVICE_RECOVERY_FACTORY"),//设备恢复出厂设置
    ACTION_DEVICE_SCREEN_SHOT("DEVICE_SCREEN_SHOT"),//设备屏幕截图
    /**
     * BootLogoPushProtocol.isAction matches only these two strings, so renaming either changes
     * which events it validates.
     */
    ACTION_DEVICE_BOOT_LOGO_SET("DEVICE_BOOT_LOGO_SET"),// Set device boot LOGO
    ACTION_DEVICE_BOOT_LOGO_RESET("DEVICE_BOOT_LOGO_RESET"),// Reset device boot LOGO
    ACTION_DEVICE_SYSAPI_CAPABILITIES("DEVICE_SYSAPI_CAPABILITIES"),//获取设备SystemApi开放能力
    ACTION_DEVICE_SYSAPI_CONFIG("DEVICE_SYSAPI_CONFIG"),//配置SystemApi可调用功能
    /**
     * The firmware strings carry no DEVICE_ prefix, unlike the other device actions.
     */
    ACTION_FIRMWARE_UPGRADE("FIRMWARE_UPGRADE"),//固件升级
    ACTION_FIRMWARE_BATCH_UPGRADE("FIRMWARE_BATCH_UPGRADE"), //批量固件升级
    /**
     * This string does not follow the constant name: it is DEVICE_APK_ACTION, not APK_OPERATION.
     */
    ACTION_APK_OPERATION("DEVICE_APK_ACTION"); //apk操作
    private String action;

    DeviceActionParams(String action){
        this.action = action;
    }
    public String getAction(){
        return action;
    }
}
