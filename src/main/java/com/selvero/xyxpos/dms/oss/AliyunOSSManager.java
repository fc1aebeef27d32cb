/*
 * Keeps one process-wide manager that holds OSS connection parameters, builds an OSS client from
 * them on demand, and uses it to upload local files and check whether objects exist. getInstance
 * registers the ConfigUtil values whenever no registration is held. register replaces the
 * parameters, drops any cached client and warms a new one on a background thread. requireClient
 * builds and caches the client under registrationLock, and each upload and existence check calls
 * it first, so after release these calls fail until a registration exists again. Upload progress,
 * success and failure reach the caller's UploadCallback on the main thread, and exceptions thrown
 * by that callback are logged instead of propagated.
 */
package com.selvero.xyxpos.dms.oss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy;
import com.selvero.xyxpos.dms.util.ConfigUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * 阿里云 OSS 工具类
 */
public final class AliyunOSSManager {

    private static final String TAG = "AliyunOSSManager";
    // 单例实例
    private static volatile AliyunOSSManager instance;
    /**
     * Guards every write to registration and clientState, so register or release cannot interleave
     * with a client being built from the old parameters.
     */
    private final Object registrationLock = new Object();
    /**
     * Progress callbacks are posted through this handler so they run on the main thread, whatever
     * thread the SDK reports progress on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both fields are volatile so getInstance, requireClient and isReady can read them without
     * taking the lock.
     */
    private volatile Registration registration;
    private volatile ClientState clientState;

    private AliyunOSSManager() {
    }

    /**
     * 单例获取
     *
     * @param context 上下文
     * @return 配置好的 OSS 实例
     */
    public static AliyunOSSManager getInstance(Context context) {
        // Double-checked creation: the lock is only taken while no instance exists yet.
        if (instance == null) {
            synchronized (AliyunOSSManager.class) {
                if (instance == null) {
                    instance = new AliyunOSSManager();
                }
            }
        }

        AliyunOSSManager manager = instance;
        // Registers from ConfigUtil only when nothing is registered, so parameters passed to an
        // earlier register call are kept; after release, the next getInstance registers the config
        // values again.
        if (manager.registration == null) {
            synchronized (manager.registrationLock) {
                if (manager.registration == null) {
                    manager.register(context, ConfigUtil.OSS_END_POINT_ID, ConfigUtil.OSS_BUCKET_NAME,
                            ConfigUtil.OSS_ACCESS_KEY_ID, ConfigUtil.OSS_ACCESS_KEY_SECRET,
                            ConfigUtil.OSS_SECURITY_TOKEN);
                }
            }
        }
        return manager;
    }

    /**
     * 注册 OSS 参数，并在后台线程创建客户端。
     */
    public void register(Context context,
                         String endpoint,
                         String bucketName,
                         String accessKeyId,
                         String accessKeySecret,
                         String securityToken) {
        // The application context is stored so the registration does not keep the caller's
        // Activity alive.
        Registration nextRegistration = new Registration(
                context.getApplicationContext(),
                endpoint,
                bucketName,
                accessKeyId,
                accessKeySecret,
                securityToken
        );
        // Clearing clientState together with the swap makes the next requireClient build a client
        // from the new parameters.
        synchronized (registrationLock) {
            registration = nextRegistration;
            clientState = null;
        }
        // Builds the client eagerly off the calling thread; a failure here is only logged, and the
        // same error is thrown again on the first real use.
        new Thread(() -> {
            try {
                requireClient();
                CoreLogger.i(TAG, "OSS 注册成功");
            } catch (Exception exception) {
                CoreLogger.e(TAG, "OSS 注册失败", exception);
            }
        }, "dms-oss-register").start();
    }

    /**
     * Builds the client synchronously on the calling thread and throws the same exceptions as
     * requireClient.
     */
    public void ensureInitialized() {
        requireClient();
    }

    // ================================= 核心 API =================================

    /**
     * 上传回调接口
     */
    public interface UploadCallback {
        void onUploadProgress(int progress);

        void onUploadSuccess(String fileUrl, String eTag);

        void onUploadFailure(String errorMsg);
    }

    /**
     * Returns the cached client or builds one from the current registration. Throws
     * IllegalStateException without a registration, IllegalArgumentException for a blank bucket or
     * a blank key id or secret, or whatever the endpoint check throws. Nothing is cached on
     * failure, so each later call retries the build.
     */
    private ClientState requireClient() {
        ClientState currentState = clientState;
        if (currentState != null) {
            return currentState;
        }
        synchronized (registrationLock) {
            currentState = clientState;
            if (currentState != null) {
                return currentState;
            }
            Registration currentRegistration = registration;
            if (currentRegistration == null) {
                throw new IllegalStateException("OSS尚未初始化，请先注册");
            }
            if (currentRegistration.bucketName == null || currentRegistration.bucketName.trim().isEmpty()) {
                throw new IllegalArgumentException("OSS bucket configuration is missing");
            }
            // The endpoint must pass the transport security policy's check, and the value it
            // returns is what the client connects to.
            String endpoint = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                    currentRegistration.endpoint,
                    false
            );
            // A non-blank security token selects STS credentials; otherwise the key pair alone is
            // used.
            OSSCredentialProvider credentialProvider = OssCredentialPolicy.usesSts(
                    currentRegistration.accessKeyId,
                    currentRegistration.accessKeySecret,
                    currentRegistration.securityToken
            )
                    ? new OSSStsTokenCredentialProvider(
                    currentRegistration.accessKeyId,
                    currentRegistration.accessKeySecret,
                    currentRegistration.securityToken)
                    : new OSSPlainTextAKSKCredentialProvider(
                            currentRegistration.accessKeyId,
                            currentRegistration.accessKeySecret
                    );
            OSSClient ossClient = new OSSClient(
                    currentRegistration.context,
                    endpoint,
                    credentialProvider
            );
            // The bucket name is trimmed once here, so " logs " is used as "logs" by every
            // request.
            return clientState = new ClientState(ossClient, currentRegistration.bucketName.trim());
        }
    }

    /**
     * RxJava 上传
     *
     * @param filePath  本地文件路径
     * @param objectKey objectKey
     * @param callback  回调
     */
    public Disposable uploadFileWithRx(String filePath,
                                       String objectKey,
                                       UploadCallback callback) {
        // Blank arguments are reported synchronously on the caller's thread and no Disposable is
        // returned, so callers must handle a null result.
        if (isBlank(filePath) || isBlank(objectKey)) {
            deliverRequestFailure(callback, objectKey, "上传参数为空");
            return null;
        }

        // The upload body runs on an io thread and blocks it until the SDK finishes, while results
        // and errors are observed on the main thread.
        return Observable.<UploadResult>create(emitter -> {
                    try {
                        // Disposal is checked before and after the setup steps so a cancelled
                        // upload never starts sending bytes.
                        if (emitter.isDisposed()) {
                            return;
                        }
                        ClientState state = requireClient();
                        File file = requireFile(filePath);
                        // The URL is built before uploading so a bad base URL fails before any
                        // transfer.
                        String url = buildFileUrl(objectKey);
                        if (emitter.isDisposed()) {
                            return;
                        }
                        PutObjectRequest req = request(state.bucketName, objectKey, file);
                        req.setProgressCallback((request, cur, total) -> {
                            // Integer percent of bytes sent, e.g. cur=512 and total=2048 give 25;
                            // an unknown or zero total reports 0.
                            int percent = total <= 0 ? 0 : (int) ((cur * 100.0) / total);
                            if (callback != null) {
                                mainHandler.post(() -> {
                                    // Checked again when the posted task runs, so progress queued
                                    // before a dispose is dropped.
                                    if (emitter.isDisposed()) {
                                        return;
                                    }
                                    try {
                                        callback.onUploadProgress(percent);
                                    } catch (RuntimeException exception) {
                                        logRequestCallbackFailure("progress", objectKey, null, percent, exception);
                                    }
                                });
                            }
                        });
                        // The async task is started and then waited on with getResult; the
                        // cancellable stops an unfinished task when the subscriber disposes.
                        OSSAsyncTask<PutObjectResult> task = state.client.asyncPutObject(req, null);
                        emitter.setCancellable(() -> {
                            if (!task.isCompleted()) {
                                task.cancel();
                            }
                        });
                        PutObjectResult result = task.getResult();
                        emitter.onNext(new UploadResult(url, result.getETag()));
                        emitter.onComplete();
                    } catch (Exception e) {
                        CoreLogger.e(TAG, "OSS 上传失败", e);
                        // tryOnError drops the error instead of raising an undeliverable-error
                        // failure when the stream is already disposed.
                        emitter.tryOnError(e);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            if (callback != null) {
                                try {
                                    callback.onUploadSuccess(result.url, result.eTag);
                                } catch (RuntimeException exception) {
                                    logRequestCallbackFailure("success", objectKey, result, -1, exception);
                                }
                            }
                        },
                        throwable -> deliverRequestFailure(callback, objectKey, throwable.getMessage())
                );
    }

    /**
     * 阻塞上传
     */
    public String uploadFileBlocking(String filePath, String objectKey) throws Exception {
        // Runs entirely on the calling thread; the returned URL is built locally from the key, not
        // taken from the upload result.
        if (isBlank(filePath) || isBlank(objectKey)) {
            throw new IllegalArgumentException("上传参数为空");
        }
        ClientState state = requireClient();
        File file = requireFile(filePath);
        String url = buildFileUrl(objectKey);
        state.client.putObject(request(state.bucketName, objectKey, file));
        return url;
    }

    /**
     * 检查对象是否已存在，检查异常时返回 false。
     */
    public boolean doesObjectExist(String objectKey) {
        // False means only "not known to exist": a blank key, a missing registration and any
        // request error all give false.
        if (isBlank(objectKey)) {
            return false;
        }
        try {
            ClientState state = requireClient();
            return state.client.doesObjectExist(state.bucketName, objectKey);
        } catch (Exception e) {
            CoreLogger.e(TAG, "OSS 对象检查异常，继续上传处理", e);
            return false;
        }
    }

    /**
     * True only after a client has been built, so it may be false right after register while the
     * background build is still running.
     */
    public boolean isReady() {
        return clientState != null;
    }

    /**
     * Joins the configured base URL and the key with exactly one slash, e.g. base ".../files" or
     * ".../files/" with key "a.log" both give ".../files/a.log"; the key is appended unchanged.
     */
    public String buildFileUrl(String objectKey) {
        if (isBlank(objectKey)) {
            return "";
        }
        String baseUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                ConfigUtil.OSS_FILE_BASE_URL.trim(),
                false
        );
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return prefix + objectKey;
    }

    // ================================= 资源释放方法 =================================

    /**
     * 释放 OSS 客户端与注册信息
     */
    public void release() {
        // Drops both the client and the parameters under the lock; later uploads fail in
        // requireClient until register or getInstance runs again.
        synchronized (registrationLock) {
            clientState = null;
            registration = null;
        }
    }

    // ================================= 私有工具 =================================
    private static File requireFile(String filePath) {
        // isFile is false for directories as well as missing paths, so both are rejected.
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new IllegalArgumentException("文件不存在: " + filePath);
        }
        return file;
    }

    /**
     * Content length is taken from the file size at the moment the request is built.
     */
    private static PutObjectRequest request(String bucketName, String objectKey, File file) {
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, file.getAbsolutePath());
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(file.length());
        metadata.setContentType(contentType(file.getName()));
        request.setMetadata(metadata);
        return request;
    }

    /**
     * Maps the text after the last dot, lowercased, to a MIME type, e.g. "Report.PDF" gives "pdf"
     * and "application/pdf"; a name without a dot, ending in a dot, or with an unknown extension
     * gets "application/octet-stream".
     */
    private static String contentType(String fileName) {
        int extensionStart = fileName.lastIndexOf('.');
        // 获取文件扩展名
        String extension = extensionStart < 0 ? "" : fileName.substring(extensionStart + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "pdf":
                return "application/pdf";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "txt":
                return "text/plain";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Silently ignores a null callback; an exception thrown by the callback is logged so it never
     * escapes the Rx error handler.
     */
    private void deliverRequestFailure(UploadCallback callback,
                                       String objectKey,
                                       String errorMessage) {
        if (callback == null) {
            return;
        }
        try {
            callback.onUploadFailure(errorMessage);
        } catch (RuntimeException exception) {
            logRequestCallbackFailure("failure", objectKey, null, -1, exception);
        }
    }

    /**
     * Logs the failure once as an error and once as a network event whose JSON holds the phase,
     * key, optional progress and result, followed by the stack trace; a negative progress means
     * "no progress value" and is left out.
     */
    private void logRequestCallbackFailure(String phase,
                                           String objectKey,
                                           UploadResult result,
                                           int progress,
                                           RuntimeException exception) {
        CoreLogger.e(TAG, "OSS 结果处理回调失败 phase=" + phase, exception);
        // The true flag keeps keys in insertion order, so the logged JSON lists phase first.
        JSONObject event = new JSONObject(true);
        event.put("phase", phase);
        event.put("objectKey", objectKey);
        if (progress >= 0) {
            event.put("progress", progress);
        }
        if (result != null) {
            event.put("url", result.url);
            event.put("eTag", result.eTag);
        }
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        CoreLogger.network(TAG, event.toJSONString() + "\n" + stackTrace, "", true);
    }

    private static boolean isBlank(String raw) {
        return raw == null || raw.trim().isEmpty();
    }

    // 上传结果封装类
    public static final class UploadResult {
        public final String url;
        public final String eTag;

        public UploadResult(String url, String eTag) {
            this.url = url;
            this.eTag = eTag;
        }
    }

    /**
     * Immutable set of connection parameters; register replaces it as a whole instead of changing
     * fields.
     */
    private static final class Registration {
        final Context context;
        final String endpoint;
        final String bucketName;
        final String accessKeyId;
        final String accessKeySecret;
        final String securityToken;

        Registration(Context context,
                     String endpoint,
                     String bucketName,
                     String accessKeyId,
                     String accessKeySecret,
                     String securityToken) {
            this.context = context;
            this.endpoint = endpoint;
            this.bucketName = bucketName;
            this.accessKeyId = accessKeyId;
            this.accessKeySecret = accessKeySecret;
            this.securityToken = securityToken;
        }
    }

    /**
     * Pairs the client with its trimmed bucket so both are read together through one volatile read
     * of clientState.
     */
    private static final class ClientState {
        final OSS client;
        final String bucketName;

        ClientState(OSS client, String bucketName) {
            this.client = client;
            this.bucketName = bucketName;
        }
    }
}
