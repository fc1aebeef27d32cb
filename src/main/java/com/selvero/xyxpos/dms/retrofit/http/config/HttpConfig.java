/*
 * Holds the candidate server base addresses and the request timeout as public static fields; none
 * of them is final, so any code can reassign them at runtime.
 */
package com.selvero.xyxpos.dms.retrofit.http.config;

/**
 * <p>Http请求配置</p>
 *
 */
public class HttpConfig {

    public static String BASE_ONLINE_ABROAD_URL = "https://dms.vendor.example/api/"; // 海外正式环境
    public static String BASE_ONLINE_DOMESTIC_URL = "https://dms.vendor.example/api/"; // 国内正式环境
    public static String BASE_UAT_URL = "https://uat-dms.vendor.example/api/"; // 测试
    public static String BASE_DEBUG_URL = "http://192.168.4.52:8096/"; // 本地
    public static String BASE_LOCAL_URL = "http://localhost:9999/"; // 本地连接模拟器
    public static int HTTP_TIME = 10 * 1000; // 请求超时时间
}
