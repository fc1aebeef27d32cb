package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig;
import com.selvero.xyxpos.dms.BuildConfig;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.retrofit.http.config.HttpConfig;

/**
 * The server, MQTT and OSS settings in force. The defaults come from BuildConfig and HttpConfig;
 * an environment saved through the environment dialog wins over them. No MQTT broker is built in:
 * it comes from the saved environment.
 */
public class ConfigUtil {

    public static volatile String BASE_URL = "";
    public static volatile String MQTT_URL = "";
    public static volatile String MQTT_USERNAME = "";
    public static volatile String MQTT_PASSWORD = "";
    public static String OSS_END_POINT_ID = BuildConfig.OSS_END_POINT_ID;
    public static String OSS_BUCKET_NAME = BuildConfig.OSS_BUCKET_NAME;
    public static String OSS_ACCESS_KEY_ID = BuildConfig.OSS_ACCESS_KEY_ID;
    public static String OSS_ACCESS_KEY_SECRET = BuildConfig.OSS_ACCESS_KEY_SECRET;
    public static String OSS_SECURITY_TOKEN = BuildConfig.OSS_SECURITY_TOKEN;
    public static String OSS_FILE_BASE_URL = BuildConfig.OSS_FILE_BASE_URL;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("dms_env_config", Context.MODE_PRIVATE);
    }

    public static void init() {
        init(DMSApplication.instance);
    }

    public static synchronized void init(Context context) {
        SharedPreferences saved = preferences(context);
        BASE_URL = saved(saved, "baseUrl",
                "UAT".equals(BuildConfig.ENV) ? HttpConfig.BASE_UAT_URL : HttpConfig.BASE_ONLINE_ABROAD_URL);
        OSS_FILE_BASE_URL = saved(saved, "imageUrl", BuildConfig.OSS_FILE_BASE_URL);
        MQTT_URL = saved(saved, "mqttUrl", "");
        MQTT_USERNAME = saved(saved, "mqttUsername", "");
        MQTT_PASSWORD = saved(saved, "mqttPassword", "");
    }

    /** A value left empty in the dialog keeps the default. */
    private static String saved(SharedPreferences saved, String key, String defaultValue) {
        String value = saved.getString(key, "");
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static CoreHttpEnvConfig getDialogConfig(Context context) {
        return new CoreHttpEnvConfig(BASE_URL, OSS_FILE_BASE_URL, MQTT_URL, MQTT_USERNAME, MQTT_PASSWORD);
    }

    /**
     * Saves the environment and puts it in force. When the MQTT settings changed, the MQTT
     * connection is closed and made again with them.
     */
    public static boolean saveDialogConfig(Context context, CoreHttpEnvConfig config) {
        boolean mqttChanged = !TextUtils.equals(MQTT_URL, config.getMqttUrl())
                || !TextUtils.equals(MQTT_USERNAME, config.getMqttUsername())
                || !TextUtils.equals(MQTT_PASSWORD, config.getMqttPassword());
        boolean saved = preferences(context).edit()
                .putString("baseUrl", config.getBaseUrl())
                .putString("imageUrl", config.getImageUrl())
                .putString("mqttUrl", config.getMqttUrl())
                .putString("mqttUsername", config.getMqttUsername())
                .putString("mqttPassword", config.getMqttPassword())
                .commit();
        if (!saved) {
            return false;
        }
        init(context);
        if (mqttChanged) {
            MyMqttHelper.resetForConfigurationChange();
            DMSApplication.executorService.execute(() -> MyMqttHelper.getInstance().connect());
        }
        return true;
    }
}
