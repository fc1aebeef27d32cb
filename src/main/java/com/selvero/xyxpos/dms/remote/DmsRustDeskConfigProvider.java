/*
 * Fetches the remote-desktop server settings (ID server, relay server and public key) from the DMS
 * backend, validates them, and caches them in private SharedPreferences keyed by the base URL they
 * came from. load blocks a worker thread on the HTTP call and hands a fetcher to resolve. resolve
 * trims, validates and stores a good response. On failure it falls back to the cache only for
 * transport errors (I/O, timeout or HTTP 5xx), and only when the cached source equals the current
 * base URL; rejected or malformed responses propagate.
 */
package com.selvero.xyxpos.dms.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.dms.bean.RustDeskServerConfigBean;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.function.SYApiFunction;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostConfig;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import retrofit2.HttpException;

/**
 * 远控服务器配置必须由调用方放在工作线程执行，网络请求会阻塞当前线程。
 */
public final class DmsRustDeskConfigProvider {

    private static final String TAG = "DmsRustDesk";

    private DmsRustDeskConfigProvider() {

    }

    public static RustDeskHostConfig load(Context context) {
        // Blocking on the main looper would freeze the UI, so the call is refused there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("RustDesk config requires worker thread");
        }
        // The base URL is captured once; it is both the cache source key and the value rechecked
        // after the fetch.
        String clientBaseUrl = ConfigUtil.BASE_URL;
        if (clientBaseUrl == null || clientBaseUrl.trim().isEmpty()) {
            throw new IllegalStateException("DMS config source is empty");
        }
        return resolve(context, clientBaseUrl, () -> {
            try {
                // blockingFirst makes the Rx call synchronous and rethrows its error, wrapping
                // checked exceptions, which is why transportFailure walks the cause chain.
                String body = RetrofitFactory.create(SYApiFunction.class)
                        .getRustDeskConfig().blockingFirst();
                CoreLogger.network(TAG, "GET " + clientBaseUrl
                        + "admin/rest/rustdesk/config\n" + body,
                        clientBaseUrl + "admin/rest/rustdesk/config", true);
                // A body that is not valid JSON raises fastjson's JSONException, which
                // transportFailure treats as malformed, so there is no cache fallback.
                return JSON.parseObject(body, new TypeReference<BaseEntity<RustDeskServerConfigBean>>() {
                });
            } catch (HttpException failure) {
                // The error body is read only for the log; the original HttpException is rethrown
                // so its status code drives the fallback decision.
                String body = "";
                try {
                    if (failure.response() != null && failure.response().errorBody() != null) {
                        body = failure.response().errorBody().string();
                    }
                    CoreLogger.network(TAG, "GET " + clientBaseUrl
                                    + "admin/rest/rustdesk/config HTTP "
                                    + failure.code() + "\n" + body,
                            clientBaseUrl + "admin/rest/rustdesk/config", true);
                } catch (IOException bodyFailure) {
                    // 已有的 HTTP 异常优先；仅把附加失败保留为 suppressed，避免覆盖真实错误。
                    failure.addSuppressed(bodyFailure);
                }
                throw failure;
            } finally {
                // This runs on both success and failure. If BASE_URL changed during the request,
                // this exception replaces the result or the original error. It is not a transport
                // failure, so the cache is skipped too.
                if (!clientBaseUrl.equals(ConfigUtil.BASE_URL)) {
                    throw new IllegalStateException("DMS RustDesk config source changed");
                }
            }
        });
    }

    /**
     * 远端成功才写缓存；仅传输失败且缓存来源一致时回退缓存，畸形数据绝不回退旧地址。
     */
    static RustDeskHostConfig resolve(Context context,
                                      String clientBaseUrl,
                                      Supplier<BaseEntity<RustDeskServerConfigBean>> fetcher) {
        SharedPreferences cache = context.getSharedPreferences("dms-rustdesk-server",
                Context.MODE_PRIVATE);
        try {
            // Any RuntimeException from the fetch, requireData, trim or validate lands in the
            // catch below.
            BaseEntity<RustDeskServerConfigBean> entity = fetcher.get();
            RustDeskServerConfigBean data = requireData(entity);
            RustDeskHostConfig config = new RustDeskHostConfig(
                    data.getIdServer().trim(),
                    data.getRelayServer().trim(),
                    data.getKey().trim());
            config.validate();
            // The cache is written only after validate passes, and source is recorded so a later
            // fallback can confirm the entries came from the same base URL.
            cache.edit()
                    .putString("source", clientBaseUrl)
                    .putString("idServer", config.getIdServer())
                    .putString("relayServer", config.getRelayServer())
                    .putString("key", config.getPublicKey())
                    .apply();
            return config;
        } catch (RuntimeException failure) {
            // Example: an HTTP 503 wrapped by Rx, with a cached source equal to clientBaseUrl,
            // falls back to the cache. A 404, a JSON error, or a cache from a different URL is
            // rethrown.
            if (!transportFailure(failure)
                    || !clientBaseUrl.equals(cache.getString("source", ""))) {
                throw failure;
            }
            CoreLogger.e(TAG, "RustDesk config fetch failed; using confirmed cache source="
                    + clientBaseUrl, failure);
            // Cached values are used as stored and then checked again by validate before use.
            RustDeskHostConfig config = new RustDeskHostConfig(
                    cache.getString("idServer", ""),
                    cache.getString("relayServer", ""),
                    cache.getString("key", ""));
            config.validate();
            CoreLogger.i(TAG, "RustDesk cached config source=" + clientBaseUrl
                    + " idServer=" + config.getIdServer()
                    + " relayServer=" + config.getRelayServer()
                    + " key=" + config.getPublicKey());
            return config;
        }
    }

    /**
     * Accepts only code 0 with isOk true and non-null data whose three fields are all non-blank.
     * Anything else throws, and resolve rethrows it as non-transport.
     */
    static RustDeskServerConfigBean requireData(
            BaseEntity<RustDeskServerConfigBean> entity) {
        if (entity == null || entity.getCode() != 0 || !entity.isOk() || entity.getData() == null) {
            throw new IllegalStateException("RustDesk config response rejected: "
                    + JSON.toJSONString(entity));
        }
        RustDeskServerConfigBean data = entity.getData();
        if (blank(data.getIdServer()) || blank(data.getRelayServer()) || blank(data.getKey())) {
            throw new IllegalArgumentException("RustDesk config fields missing: "
                    + JSON.toJSONString(data));
        }
        return data;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Makes two passes over the cause chain. The first vetoes if any link is a JSON error or an
     * HTTP status below 500, so a 4xx counts as rejected even when an IOException is also present.
     * The second accepts IOException, TimeoutException or HTTP 5xx. Example: a RuntimeException
     * caused by HttpException 502 gives true; one caused by HttpException 401 gives false.
     */
    private static boolean transportFailure(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof JSONException
                    || (cursor instanceof HttpException
                    && ((HttpException) cursor).code() < 500)) {
                return false;
            }
        }
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof IOException || cursor instanceof TimeoutException) {
                return true;
            }
            if (cursor instanceof HttpException
                    && ((HttpException) cursor).code() >= 500) {
                return true;
            }
        }
        return false;
    }
}
