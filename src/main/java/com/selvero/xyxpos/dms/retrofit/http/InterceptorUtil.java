/*
 * Builds the OkHttp interceptors and the shared device-token authenticator for DMS Retrofit calls.
 * The token interceptor sets language, client and Authorization headers by request kind. On a 412
 * or 424 reply it asks the authenticator for a retry request, which may call requestNewAccessToken
 * to log in with the device SN and store the new token in DMSApplication. getAuthenticator
 * rebuilds the authenticator whenever BASE_URL's origin no longer matches, so later callers get
 * one bound to the current server.
 */
package com.selvero.xyxpos.dms.retrofit.http;

import android.text.TextUtils;

import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.core.network.CoreAuthorization;
import com.selvero.xyxpos.core.network.CoreNetworkDefaultHeaders;
import com.selvero.xyxpos.core.network.CoreNetworkLoggingInterceptor;
import com.selvero.xyxpos.core.network.CoreNetworkTransportSecurityInterceptor;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.retrofit.http.function.SYApiFunction;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.LibAppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class InterceptorUtil {

    private static final String CLIENT_TOC = "CLIENT-TOC";
    private static final String CLIENT_TOC_DETAIL = "Y";

    /**
     * Authorization value sent on the token endpoint in place of the device token.
     */
    public static final String DEFAULT_LOGIN_TOKEN = "Basic CLIENT_CREDENTIALS_PLACEHOLDER";

    public static String TAG = "RetrofitLog";

    private static final String DOMESTIC_HEAD = "https://ossTest.vendor.example";
    private static final String ABROAD_HEAD = "https://oss.vendor.example";

    /**
     * volatile, and written only inside the synchronized getAuthenticator.
     */
    private static volatile DeviceTokenAuthenticator authenticator;

    static synchronized DeviceTokenAuthenticator getAuthenticator() {
        HttpUrl url = HttpUrl.parse(ConfigUtil.BASE_URL);
        // The refresher passes no chain, so a refresh runs on its own standalone OkHttpClient
        // rather than through the interceptor chain.
        if (authenticator == null || !authenticator.matchesOrigin(url)) {
            authenticator = new DeviceTokenAuthenticator(new DeviceTokenAuthenticator.TokenStore() {
                public String get() { return DMSApplication.instance.getAccessToken(); }
                public void set(String token) {
                    DMSApplication.instance.setAccessToken(token);
                    // Storing a refreshed token also marks the application as logged in.
                    DMSApplication.instance.isLogin = true;
                }
            }, () -> requestNewAccessToken(null), url, "admin/oauth2/token");
        }
        return authenticator;
    }

    /**
     * 打印web请求信息
     */
    public static Interceptor logInterceptor() {
        return new CoreNetworkLoggingInterceptor();
    }

    /**
     * 设置token拦截器
     */
    public static Interceptor tokenInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // The first attempt always goes out with whatever token is currently stored.
                Response requestedResponse = getRequestedResponse(chain, DMSApplication.instance.getAccessToken());
                // Only 412 and 424 are retried here; OkHttp itself calls the authenticator for
                // 401. Login requests are returned as they are, so a failing login cannot recurse
                // into another login.
                if (!isTokenInvalid(requestedResponse) || isDeviceLoginRequest(originalRequest)) return requestedResponse;
                Request retry = getAuthenticator().authenticate(null, requestedResponse);
                if (retry == null) return requestedResponse;
                // The failed response is closed to release its connection before the retry
                // proceeds.
                requestedResponse.close();
                return chain.proceed(retry);
            }
        };
    }

    /**
     * Logs in with the device SN as the mobile grant. The Retrofit service only builds the
     * request, which is then re-headered with the fixed Basic credential. With a null chain the
     * call uses a fresh client that has logging and transport security but no token interceptor or
     * authenticator, so the login cannot trigger another refresh.
     */
    private static String requestNewAccessToken(Interceptor.Chain chain) throws IOException {
        HashMap<String,Object> params = new HashMap<>();
        params.put("mobile", LibAppUtils.getSn());
        params.put("grant_type", "mobile");
        params.put("scope", "server");
        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance();
        // 获取token的接口固定使用Basic前缀的token
        Request tokenRequest =
                withHeaders(retrofitFactory.create(SYApiFunction.class).reGetToken(params).request(),
                        DEFAULT_LOGIN_TOKEN);
        Response tokenResponse = null;
        try {
            tokenResponse = chain != null ? chain.proceed(tokenRequest)
                    : new OkHttpClient.Builder()
                    .callTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(logInterceptor())
                    .addNetworkInterceptor(new CoreNetworkTransportSecurityInterceptor(
                            false, ConfigUtil.BASE_URL, true))
                    .build()
                    .newCall(tokenRequest)
                    .execute();
            if (!tokenResponse.isSuccessful()) {
                throw new IOException("重新获取 DMS Token 失败，HTTP " + tokenResponse.code());
            }
            // The token is taken from the Token header, then from Authorization, then from
            // access_token in the JSON body, and whichever is found is normalized to a Bearer
            // value; a non-2xx reply has already thrown before this point.
            String token = tokenResponse.header("Token");
            if (TextUtils.isEmpty(token)) token = tokenResponse.header("Authorization");
            if (TextUtils.isEmpty(token)) {
                ResponseBody body = tokenResponse.body();
                token = DmsDeviceLoginResponse.parse(body == null ? "" : body.string()).getAccess_token();
            }
            token = CoreAuthorization.normalizeBearer(token);
            if (TextUtils.isEmpty(token)) throw new IOException("DMS 登录响应未包含 Token");
            return token;
        } finally {
            // Closes the response on every path, including the exceptions above.
            if (tokenResponse != null) tokenResponse.close();
        }
    }

    private static boolean isTokenInvalid(Response response) {
        return response.code() == 412 || response.code() == 424;
    }

    private static boolean isDeviceLoginRequest(Request request) {
        return request.url().toString().contains("admin/oauth2/token");
    }

    private static Response getRequestedResponse(Interceptor.Chain chain, String accessToken) throws IOException {
        Request request = chain.request();
        // Requests to the two storage hosts go out untouched, without DMS headers.
        if (request.url().toString().contains(DOMESTIC_HEAD)
                || request.url().toString().contains(ABROAD_HEAD)) {
            return chain.proceed(request);
        }
        // The login endpoint is recognized by a URL substring and always gets the Basic
        // credential.
        if (request.url().toString().contains("admin/oauth2/token")) {
            return chain.proceed(withHeaders(request, DEFAULT_LOGIN_TOKEN));
        }
        else if (TextUtils.isEmpty(accessToken)) {
            // With no stored token the Authorization header is left off rather than sent empty.
            return chain.proceed(withHeadersWithoutToken(request));
        }else {
            return chain.proceed(withHeaders(request, accessToken));
        }
    }

    /**
     * 获取带token的request
     */
    private static Request withHeaders(Request request, String token) {
        // 获取当前语言
        String localLanguage = getCurrentLanguage();
        // header replaces any existing value with the same name; method and body are carried over
        // unchanged.
        return request.newBuilder()
                .header("Content-Type", "application/json")
                .header("Authorization", token)
                .header("Accept-Language", localLanguage)
                .header(CLIENT_TOC, CLIENT_TOC_DETAIL)
                .method(request.method(), request.body())
                .build();
    }

    /**
     * 获取不带token的request
     */
    private static Request withHeadersWithoutToken(Request request) {
        String localLanguage = getCurrentLanguage();
        return request.newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept-Language", localLanguage)
                .method(request.method(), request.body())
                .build();
    }

    private static String getCurrentLanguage() {
        return CoreNetworkDefaultHeaders.acceptLanguage(
                LanguageManager.INSTANCE.getCurrentLanguage(DMSApplication.instance),
                false);
    }
}
