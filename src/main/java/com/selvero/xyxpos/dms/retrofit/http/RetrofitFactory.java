/*
 * Holds one lazily built Retrofit for the DMS backend, wired to fastjson, RxJava 2 and an OkHttp
 * client that carries the token interceptor, logging, the device-token authenticator and a
 * transport-security network interceptor. The base URL is read from ConfigUtil.BASE_URL when the
 * instance is built. reset clears both statics so the next create rebuilds against the current
 * value. getInstance, reset and create share the class lock.
 */
package com.selvero.xyxpos.dms.retrofit.http;

import android.util.Log;

import com.alibaba.fastjson.parser.Feature;
import com.selvero.xyxpos.core.network.CoreNetworkTransportSecurityInterceptor;
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy;
import com.selvero.xyxpos.dms.retrofit.http.config.HttpConfig;
import com.selvero.xyxpos.dms.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class RetrofitFactory {

    private static final String TAG = "RetrofitFactory";

    // Retrofit实例
    private static Retrofit mRetrofit;
    private static RetrofitFactory mRetrofitFactory;


    private RetrofitFactory() {
        // Throws if the URL is empty or fails the security policy; getInstance then stores no
        // instance.
        String baseUrl = normalizeAndValidateBaseUrl(ConfigUtil.BASE_URL, false);
        // 设置fastJson作为转化器
        FastJsonConverterFactory factory = FastJsonConverterFactory.create()
                .setParserFeatures(new Feature[] {
                        Feature.AllowUnQuotedFieldNames, Feature.IgnoreNotMatch, Feature.DisableCircularReferenceDetect,
                        Feature.InternFieldNames, Feature.SortFeidFastMatch});

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder()
                .readTimeout(HttpConfig.HTTP_TIME, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpConfig.HTTP_TIME, TimeUnit.MILLISECONDS)
                .connectTimeout(HttpConfig.HTTP_TIME, TimeUnit.MILLISECONDS);

        // 添加token拦截器
        okClientBuilder.addInterceptor(InterceptorUtil.tokenInterceptor());

        // 添加通信协议打印拦截器
        okClientBuilder.addInterceptor(InterceptorUtil.logInterceptor());

        // 添加authenticator，authenticator 在 interceptor 后执行
        okClientBuilder.authenticator(InterceptorUtil.getAuthenticator());
        okClientBuilder.addNetworkInterceptor(new CoreNetworkTransportSecurityInterceptor(
                false, baseUrl, true));

        OkHttpClient okHttpClient = RetrofitUrlManager.getInstance().with(okClientBuilder).build();

        Log.i(TAG, "DMS Retrofit baseUrl=" + baseUrl);
        mRetrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(factory)
                .client(okHttpClient)
                .build();
    }

    private Map<String, String> getHeaders() {
        Map<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Authorization", "xxx");
        return headersMap;
    }

    /**
     * Trims the URL and appends the trailing slash Retrofit requires of base URLs, then applies
     * the secure-URL check; outside debuggable mode the URL must also be remote. Example: "
     * host/api " becomes "host/api/" before the policy checks.
     */
    static String normalizeAndValidateBaseUrl(String baseUrl, boolean androidDebuggable) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalStateException("DMS baseUrl is empty");
        }
        String normalized = baseUrl.trim();
        if (!normalized.endsWith("/")) normalized += "/";
        normalized = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                normalized, androidDebuggable);
        return androidDebuggable ? normalized
                : CoreTransportSecurityPolicy.requireRemoteHttpUrl(normalized);
    }

    public static synchronized RetrofitFactory getInstance() {
        if (mRetrofitFactory == null) {
            mRetrofitFactory = new RetrofitFactory();
        }
        return mRetrofitFactory;
    }

    /** 清空静态实例，使下一次请求重新读取当前 BASE_URL。 */
    public static synchronized void reset() {
        mRetrofitFactory = null;
        mRetrofit = null;
    }

    /**
     * mRetrofit is set only by the constructor, so getInstance fills it; after reset both are null
     * and this call rebuilds them.
     */
    public static synchronized <T> T create(Class<T> service) {
        if (mRetrofit == null) {
            getInstance();
        }
        return mRetrofit.create(service);
    }
}
