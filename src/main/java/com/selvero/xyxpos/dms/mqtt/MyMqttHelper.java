/*
 * Keeps one process-wide MQTT connection for the device and routes all traffic through it.
 * Connecting goes through a CoreMqttClientSession; after each connect the helper subscribes to the
 * per-serial command topic, and incoming commands go to RemoteCommandInbox and then EventBus.
 * Status reports and web replies are published on background threads. Connection failures start a
 * bounded reconnect loop, and web replies that could not be sent wait in a capped queue that is
 * flushed after each successful connect and subscribe. Status publishes record a receipt tied to a
 * status id and a connection generation counter, which callers query to confirm delivery on the
 * live connection. Once closeInBackground sets the shuttingDown flag, every path becomes a no-op.
 */
package com.selvero.xyxpos.dms.mqtt;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreMqttClientIdentity;
import com.selvero.xyxpos.core.network.CoreMqttClientSession;
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.bean.MqttStatusConnectionReadyEvent;
import com.selvero.xyxpos.dms.bean.push.DmsRemoteWebReportBean;
import com.selvero.xyxpos.dms.bean.push.PushBean;
import com.selvero.xyxpos.dms.update.RemoteCommandInbox;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.LibAppUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

/**
 * MQTT 客户端管理类
 */
public class MyMqttHelper {
    /**
     * Cap on queued web replies. When the queue is full, enqueuePendingWebMessage evicts from the
     * head, so the oldest reply is lost first.
     */
    private static final int MAX_PENDING_WEB_MESSAGES = 50;

    /**
     * 订阅的主题
     */
    private static final String SUBTOPIC = "/DMS/PAD/";
    /**
     * 发布回 Web 控制台的主题前缀
     */
    private static final String PUSH_WEB_TOPIC = "/DMS/WEB/";
    /**
     * 推送的主题
     */
    private static final String PUSH_TOPIC = "/DMS/SERVER/DEVICE/STATUS";

    private static final String TAG = "MQTT";

    /**
     * Volatile so the unsynchronized first check in getInstance never sees a partly built helper.
     */
    private static volatile MyMqttHelper instance;
    /**
     * Normalized broker URL assigned by initializeConfiguration and read each time the
     * clientFactory lambda builds a client.
     */
    private String mUrl;
    /**
     * Connect options, read lazily through the supplier handed to the session, so the session sees
     * the value assigned by initializeConfiguration rather than the null present at construction.
     */
    private MqttConnectOptions options;


    /**
     * Non-null while a reconnect loop is scheduled. It is guarded by this object's monitor, and
     * startReconnect checks it so that at most one loop runs at a time.
     */
    private Disposable reconnectDisposable;
    /**
     * Owns the live MqttClient. Its current-client identity is what every callback and publish
     * compares against to discard work done for a replaced or closed client.
     */
    private final CoreMqttClientSession session;
    /**
     * Stays null until initializeConfiguration succeeds; createClient uses that null as the signal
     * to load configuration.
     */
    private CoreMqttClientSession.ClientFactory clientFactory;
    /**
     * Pause between reconnect attempts. Only the test constructor changes it, and that constructor
     * rejects negative values.
     */
    private long reconnectDelayMillis = 3000L;
    /**
     * One-way flag, set only by closeInBackground. Once true, connect, reconnect, publish and
     * callback handling all return early.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * FIFO of undelivered web replies, touched only inside methods synchronized on this object.
     */
    private final ArrayDeque<PendingMqttMessage> pendingWebMessages = new ArrayDeque<>();
    /**
     * Lets only one flush task drain the queue at a time. Both subscriber branches of the flush
     * reset it.
     */
    private final AtomicBoolean pendingWebMessagesFlushing = new AtomicBoolean(false);
    /**
     * Guards the generation bump and the receipt writes together, so a publisher cannot record a
     * receipt between an invalidation's increment and its clearing.
     */
    private final Object statusReceiptLock = new Object();
    /**
     * Status id that outgoing status reports must match. A report carrying any other id is
     * dropped.
     */
    private volatile String statusId;
    /**
     * Incremented on a status id change, on a new client, on connection loss and on shutdown. A
     * receipt counts only while its generation equals this value.
     */
    private volatile long statusConnectionGeneration;
    private volatile StatusReceipt statusReceipt;
    private volatile StatusReceipt cateringReceipt;

    /**
     * Immutable record of one successful status publish. elapsed is SystemClock.elapsedRealtime at
     * the time of recording, and cateringLink is null when the report carried no Boolean for that
     * key.
     */
    private static final class StatusReceipt {
        final String deviceId;
        final String statusId;
        final long generation;
        final long elapsed;
        final Boolean cateringLink;

        StatusReceipt(String deviceId, String statusId,
                      long generation, long elapsed, Boolean cateringLink) {
            this.deviceId = deviceId;
            this.statusId = statusId;
            this.generation = generation;
            this.elapsed = elapsed;
            this.cateringLink = cateringLink;
        }
    }

    /**
     * Bumps the generation and drops both receipts under the lock, so any receipt recorded earlier
     * stops matching.
     */
    private void invalidateStatusReceipt() {
        synchronized (statusReceiptLock) {
            statusConnectionGeneration++;
            statusReceipt = null;
            cateringReceipt = null;
        }
    }

    /**
     * Read without the lock. A caller comparing two readings can tell whether any invalidation or
     * status id change happened in between.
     */
    public long getStatusConnectionGeneration() {
        return statusConnectionGeneration;
    }

    /**
     * Confirms a catering report only if a receipt exists with the same Boolean, device id and
     * status id, the helper's current status id matches, the receipt belongs to the current
     * generation, and the client is connected. Example: publishing cateringLink=true for device D
     * and status S records a receipt, so (D, S, true) returns true; after a connection loss bumps
     * the generation, the same call returns false.
     */
    public boolean isCateringStatusConfirmed(String deviceId, String statusId, Boolean cateringLink) {
        StatusReceipt receipt = cateringReceipt;
        return receipt != null
                && cateringLink != null
                && cateringLink.equals(receipt.cateringLink)
                && isConnected()
                && receipt.generation == statusConnectionGeneration
                && TextUtils.equals(this.statusId, statusId)
                && TextUtils.equals(receipt.statusId, statusId)
                && TextUtils.equals(receipt.deviceId, deviceId);
    }

    /**
     * Applies the same checks to the most recent status receipt and returns -1 when any of them
     * fails. Otherwise it returns the elapsedRealtime in milliseconds at which the report was
     * recorded.
     */
    public long getLastConfirmedStatusElapsed(String deviceId, String statusId) {
        StatusReceipt receipt = statusReceipt;
        if (receipt == null || !isConnected()
                || receipt.generation != statusConnectionGeneration
                || !TextUtils.equals(statusId, this.statusId)
                || !TextUtils.equals(statusId, receipt.statusId)
                || !TextUtils.equals(deviceId, receipt.deviceId)) {
            return -1L;
        }
        return receipt.elapsed;
    }

    /**
     * Constructor for injected factories and options. Each created client gets a callback bound to
     * itself, and closeTimeoutMillis is passed through to the session. The clientFactory field
     * stays null here because this session never calls createClient.
     */
    MyMqttHelper(CoreMqttClientSession.ClientFactory clientFactory,
                 MqttConnectOptions options,
                 long closeTimeoutMillis) {
        session = new CoreMqttClientSession(() -> {
            MqttClient client = clientFactory.create();
            client.setCallback(callbackFor(client));
            return client;
        }, () -> options, closeTimeoutMillis);
    }

    /**
     * The delay check runs after the session is built. A zero delay means the next attempt is
     * scheduled with no pause.
     */
    MyMqttHelper(CoreMqttClientSession.ClientFactory clientFactory,
                 MqttConnectOptions options,
                 long closeTimeoutMillis,
                 long reconnectDelayMillis) {
        this(clientFactory, options, closeTimeoutMillis);
        if (reconnectDelayMillis < 0L) {
            throw new IllegalArgumentException("MQTT retry delay must not be negative");
        }
        this.reconnectDelayMillis = reconnectDelayMillis;
    }

    /**
     * 私有构造函数，不允许外界构造
     */
    private MyMqttHelper() {
        // Production constructor. Configuration is deferred until the session first asks
        // createClient for a client.
        session = new CoreMqttClientSession(this::createClient, () -> options);
    }

    /**
     * Builds the client id from the serial number, loads configuration if needed, then validates
     * the broker and credentials before creating options. The IllegalArgumentException thrown on
     * missing values reaches connect as a RuntimeException. A clean session means the broker keeps
     * no subscriptions, which is why subscribeTopic runs after every connect.
     */
    private void initializeConfiguration() {
        String clientId = CoreMqttClientIdentity.createClientId("dms",
                LibAppUtils.getSn());
        ensureMqttConfigInitialized();
        mUrl = normalizeBrokerUrl(ConfigUtil.MQTT_URL);
        if (TextUtils.isEmpty(mUrl)) {
            throw new IllegalArgumentException("MQTT broker is empty");
        }
        if (TextUtils.isEmpty(ConfigUtil.MQTT_USERNAME)
                || TextUtils.isEmpty(ConfigUtil.MQTT_PASSWORD)) {
            throw new IllegalArgumentException(
                    "MQTT device credential is not configured");
        }
        //连接参数
        options = new MqttConnectOptions();
        //不保留会话
        options.setCleanSession(true);
        options.setHttpsHostnameVerificationEnabled(true);
        //连接的用户名
        if (!TextUtils.isEmpty(ConfigUtil.MQTT_USERNAME)) {
            options.setUserName(ConfigUtil.MQTT_USERNAME);
        }
        //连接的密码
        if (!TextUtils.isEmpty(ConfigUtil.MQTT_PASSWORD)) {
            options.setPassword(ConfigUtil.MQTT_PASSWORD.toCharArray());
        }
        // Captures the client id once. Each created client gets fresh MemoryPersistence, so
        // in-flight message state lives only in memory.
        clientFactory = () -> new MqttClient(mUrl,
                clientId, new MemoryPersistence());
    }

    /**
     * Loads configuration on first use. If initializeConfiguration throws, clientFactory stays
     * null and the next call tries the whole configuration again.
     */
    private MqttClient createClient() throws MqttException {
        if (clientFactory == null) {
            initializeConfiguration();
        }
        MqttClient client = clientFactory.create();
        client.setCallback(callbackFor(client));
        CoreLogger.i(TAG, "MQTT 初始化 broker=" + client.getServerURI()
                + " clientId=" + client.getClientId());
        return client;
    }

    //初始化 MQTT 配置
    private void ensureMqttConfigInitialized() {
        // Loads configuration only when no broker URL is present yet, so a value already loaded is
        // not reloaded.
        if (TextUtils.isEmpty(ConfigUtil.MQTT_URL)) {
            ConfigUtil.init();
        }
    }

    private String normalizeBrokerUrl(String rawUrl) {
        String value = rawUrl == null ? "" : rawUrl;
        String TEST_URL_OLD = "tcp://203.0.113.10:1883";
        String TEST_URL = "tcp://192.168.4.12:1883";
        // 这两个测试地址允许使用非加密连接
        boolean allowCleartext = TEST_URL_OLD.equals(value.trim()) || TEST_URL.equals(value.trim());
        value = CoreTransportSecurityPolicy.requireSecureMqttUrl(value, allowCleartext);
        if (value.regionMatches(true, 0, "mqtts://", 0, "mqtts://".length())) {
            return "ssl://" + value.substring("mqtts://".length());
        }
        return value;
    }


    /**
     * Double-checked lazy creation. Each instance built here starts with no configuration until
     * its first client is created.
     */
    public static MyMqttHelper getInstance() {
        if (instance == null) {
            synchronized (MyMqttHelper.class) {
                if (instance == null) {
                    instance = new MyMqttHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Detaches the instance under the class lock but closes it outside the lock. The next
     * getInstance call builds a fresh helper that rereads configuration, while the old one ignores
     * all callbacks because its shuttingDown flag is set.
     */
    public static void resetForConfigurationChange() {
        MyMqttHelper closingHelper;
        synchronized (MyMqttHelper.class) {
            closingHelper = instance;
            instance = null;
        }
        if (closingHelper != null) {
            closingHelper.closeInBackground();
        }
    }

    /**
     * Binds each callback to the client it was registered on, so events from a client the session
     * has since replaced are ignored.
     */
    private MqttCallback callbackFor(MqttClient callbackClient) {
        return new MqttCallback() {
            @Override//连接丢失
            public void connectionLost(Throwable cause) {
                if (!isCurrentClient(callbackClient)) {
                    return;
                }
                // Invalidates first, so no status receipt from the dropped connection can still be
                // confirmed.
                invalidateStatusReceipt();
                if (cause == null) {
                    CoreLogger.w(TAG, "MQTT 连接丢失");
                } else {
                    CoreLogger.e(TAG, "MQTT 连接丢失", cause);
                }

                // A null cause gives no input to the retry policy, so a reconnect loop is started
                // directly; otherwise DmsMqttRetryPolicy decides between retrying and stopping.
                if (cause == null) {
                    startReconnect();
                } else {
                    handleConnectionFailure("连接丢失", cause);
                }

            }

            @Override//接收服务器端的数据
            public void messageArrived(String topic, final MqttMessage message) throws Exception {
                // Accepts only the exact command topic for this device's serial number.
                if (!isCurrentClient(callbackClient)
                        || !TextUtils.equals(topic, SUBTOPIC + LibAppUtils.getSn())) {
                    return;
                }
                byte[] payload = message == null ? null : message.getPayload();
                int payloadBytes = payload == null ? 0 : payload.length;
                boolean retained = message != null && message.isRetained();
                // MqttInboundMessagePolicy decides from the retained flag and payload size. A null
                // message counts as zero bytes and not retained.
                if (!MqttInboundMessagePolicy.accepts(retained, payloadBytes)) {
                    CoreLogger.w(TAG, "MQTT 指令已拒绝 retained="
                            + retained + ", payloadBytes=" + payloadBytes);
                    return;
                }
                String data;
                try {
                    // A payload that cannot be decoded as UTF-8 is dropped rather than passed on
                    // partly decoded.
                    data = MqttInboundMessagePolicy.decodeUtf8(payload);
                } catch (CharacterCodingException exception) {
                    CoreLogger.w(TAG, "MQTT 指令已拒绝: payload is not valid UTF-8");
                    return;
                }
                CoreLogger.network(TAG, "MQTT incoming topic=" + topic + "\n" + data, "", true);

                // Checked again because the client may have been replaced while the payload was
                // decoded and logged.
                if (!isCurrentClient(callbackClient)) {
                    CoreLogger.w(TAG, "MQTT 已关闭的连接忽略迟到指令 topic=" + topic);
                    return;
                }
                PushBean pushBean;
                try {
                    // A parse error or a null result is logged and dropped, so messageArrived
                    // returns normally for unparseable commands.
                    pushBean = com.alibaba.fastjson.JSON.parseObject(data, PushBean.class);
                } catch (Exception parseException) {
                    CoreLogger.e(TAG, "MQTT 指令解析失败 payloadBytes="
                            + payloadBytes, parseException);
                    return;
                }
                if (pushBean == null) {
                    CoreLogger.w(TAG, "MQTT 指令无法解析 payloadBytes="
                            + payloadBytes);
                    return;
                }
                if (!isCurrentClient(callbackClient)) {
                    return;
                }
                try {
                    // The command is recorded in the inbox before any EventBus subscriber sees it.
                    RemoteCommandInbox.received(DMSApplication.instance, pushBean);
                } catch (RuntimeException exception) {
                    CoreLogger.e(TAG, "MQTT 指令保存失败 eventId=" + pushBean.getEventId()
                            + ", action=" + pushBean.getAction() + ", topic=" + topic, exception);
                    // Rethrowing hands the failure to the Paho client, which treats an exception
                    // from messageArrived as a connection failure and reports it through
                    // connectionLost.
                    throw exception;
                }
                // Posts only if the client is still current after the inbox step.
                if (isCurrentClient(callbackClient)) {
                    EventBus.getDefault().post(pushBean);
                }
            }

            @Override//发布成功
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        };
    }

    /**
     * Runs connect and subscribe synchronously on the caller's thread. Queued web replies are
     * flushed only after both succeed; a false result from either step starts the reconnect loop,
     * and exceptions go to the retry policy.
     */
    public void connect() {
        if (shuttingDown.get()) {
            return;
        }
        try {
            if (connectClientIfNeeded("initial")) {
                if (subscribeTopic()) {
                    flushPendingWebMessages();
                } else {
                    startReconnect();
                }
            } else {
                startReconnect();
            }
        } catch (MqttException | RuntimeException exception) {
            handleConnectionFailure("连接失败", exception);
        }
    }

    /**
     * Starts at most one loop. The callable runs on an io thread; repeatWhen resubscribes after
     * each completion plus the delay, take(5) caps attempts at five, and takeUntil stops at the
     * first true. With a 3000 ms delay, attempts start at about 0, 3, 6, 9 and 12 seconds plus the
     * time each attempt takes. Once the attempts are used up, nothing retries until another
     * failure or publish calls this method again.
     */
    private synchronized void startReconnect() {
        if (shuttingDown.get()) {
            return;
        }
        if (reconnectDisposable != null && !reconnectDisposable.isDisposed()) {
            return;
        }
        SerialDisposable scheduledReconnect = new SerialDisposable();
        reconnectDisposable = scheduledReconnect;
        AtomicInteger attempts = new AtomicInteger();
        AtomicBoolean recovered = new AtomicBoolean();
        scheduledReconnect.set(Observable.fromCallable(() -> {
                    // Returns true during shutdown so takeUntil ends the loop immediately.
                    if (shuttingDown.get()) return true;
                    int attempt = attempts.incrementAndGet();
                    try {
                        // An already connected client skips connecting but is still subscribed,
                        // since an earlier attempt may have connected and then failed to
                        // subscribe.
                        boolean connected = isConnected()
                                || connectClientIfNeeded("reconnect");
                        boolean connectionRecovered = connected && subscribeTopic();
                        if (connectionRecovered) flushPendingWebMessages();
                        recovered.set(connectionRecovered);
                        return connectionRecovered;
                    } catch (MqttException | RuntimeException exception) {
                        // A non-retryable exception is rethrown, which errors the stream and ends
                        // the loop. Retryable ones count as a failed attempt.
                        if (!DmsMqttRetryPolicy.canRetry(exception)) throw exception;
                        CoreLogger.e(TAG, "MQTT 暂态重连失败 attempt=" + attempt + "/5", exception);
                        return false;
                    }
                }).subscribeOn(Schedulers.io())
                .repeatWhen(attemptStream ->
                        attemptStream.delay(reconnectDelayMillis, TimeUnit.MILLISECONDS))
                .take(5)
                .takeUntil(recoveredNow -> recoveredNow)
                .doFinally(() -> {
                    // Clears the field only if it still refers to this loop, so a loop started
                    // after stopReconnect is not forgotten.
                    synchronized (this) {
                        if (reconnectDisposable == scheduledReconnect) {
                            reconnectDisposable = null;
                        }
                    }
                })
                .subscribe(recoveredNow -> {
                        },
                        error -> CoreLogger.e(TAG, "MQTT 重连结束，保留待发消息 attempt="
                                + attempts.get(), error),
                        () -> {
                            // Logs only when all attempts ran out without recovery. Queued
                            // messages stay in place for a later flush.
                            if (!recovered.get() && !shuttingDown.get()) {
                                CoreLogger.w(TAG, "MQTT 本轮重试耗尽，保留待发消息 attempts="
                                        + attempts.get());
                            }
                        }));
    }

    /**
     * A non-retryable failure cancels any running reconnect loop.
     */
    private void handleConnectionFailure(String action, Throwable exception) {
        boolean retryable = DmsMqttRetryPolicy.canRetry(exception);
        CoreLogger.e(TAG, "MQTT " + action + " retry=" + retryable, exception);
        if (retryable) {
            startReconnect();
        } else {
            stopReconnect();
        }
    }

    /**
     * Compares the client before and after session.connect. A different client means a fresh
     * connection, so receipts from the old one are invalidated. It reports success only if the
     * returned client is still current and connected.
     */
    private boolean connectClientIfNeeded(String source) throws MqttException {
        if (shuttingDown.get()) {
            return false;
        }
        MqttClient previousClient = session.getCurrentClient();
        MqttClient client = session.connect();
        if (client == null) {
            return false;
        }
        if (previousClient != client) {
            invalidateStatusReceipt();
        }
        CoreLogger.i(TAG, "MQTT 连接成功 source=" + source
                + " broker=" + client.getServerURI());
        return isCurrentClient(client) && client.isConnected();
    }

    /**
     * Returns false for every client once shutdown has begun.
     */
    private boolean isCurrentClient(MqttClient client) {
        return !shuttingDown.get() && session.isCurrentClient(client);
    }

    /**
     * Synchronized with startReconnect, so a loop cannot be registered while another call is
     * cancelling it.
     */
    private synchronized void stopReconnect() {
        if (reconnectDisposable != null) {
            if (!reconnectDisposable.isDisposed()) reconnectDisposable.dispose();
            reconnectDisposable = null;
        }
    }

    /**
     * Only an actual change of id bumps the generation and clears the receipts. Setting "A" twice
     * leaves the receipts recorded after the first call valid.
     */
    public void setStatusId(String statusId) {
        synchronized (statusReceiptLock) {
            if (!TextUtils.equals(this.statusId, statusId)) {
                statusConnectionGeneration++;
                statusReceipt = null;
                cateringReceipt = null;
            }
            this.statusId = statusId;
        }
    }

    public String getStatusId() {
        return statusId;
    }

    /**
     * compareAndSet makes only the first call proceed. Setting the flag before anything else makes
     * in-flight callbacks and tasks stop. The session is closed on an io thread because closing
     * can block for up to its timeout.
     */
    private void closeInBackground() {
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        invalidateStatusReceipt();
        stopReconnect();
        Schedulers.io().scheduleDirect(this::closeSession);
    }

    /**
     * A close failure is only logged; the helper stays in shutdown either way.
     */
    private void closeSession() {
        try {
            session.close();
        } catch (MqttException | RuntimeException exception) {
            CoreLogger.e(TAG, "MQTT 强制关闭失败", exception);
        }
    }

    //发布消息
    public void publishMessage(String json) {
        // Sent with QoS 1 because it targets the status topic. It is not queued if unsent.
        publishData(PUSH_TOPIC, json);
    }

    public void publishStatusMessage(Map<String, Object> map) {
        // Uses the helper's own status id, so the id check passes unless setStatusId changes it
        // before the background publish runs.
        publishStatusMessage(statusId, map);
    }

    public void publishStatusMessage(String statusId, Map<String, Object> statusMap) {
        // An empty or outdated id is logged together with the unsent report and not published.
        if (TextUtils.isEmpty(statusId) || !statusId.equals(this.statusId)) {
            CoreLogger.network(TAG, "MQTT status skipped: missing or stale status id="
                    + statusId + "\n" + new com.alibaba.fastjson.JSONObject(statusMap), "", true);
            return;
        }
        // Copies the map, so the caller's map is not modified when "id" is added.
        Map<String, Object> outboundMap = new HashMap<>(statusMap);
        outboundMap.put("id", statusId);
        com.alibaba.fastjson.JSONObject reportObj = new com.alibaba.fastjson.JSONObject(outboundMap);
        CoreLogger.network(TAG, "MQTT status topic=" + PUSH_TOPIC
                + "\n" + reportObj.toJSONString(), "", true);
        Object deviceId = outboundMap.get("deviceId");
        Object cateringLink = outboundMap.get("cateringLink");
        // Captures the generation now. If the connection or status id changes before the io task
        // runs, the publish is dropped. deviceId is sent as its string form, and cateringLink
        // counts only when it is a Boolean.
        publishData(PUSH_TOPIC, reportObj.toJSONString(),
                false, statusId, deviceId == null ? null : deviceId.toString(),
                statusConnectionGeneration,
                cateringLink instanceof Boolean ? (Boolean) cateringLink : null);
    }

    public void publishWebMessage(DmsRemoteWebReportBean webReportBean) {
        if (webReportBean == null) {
            CoreLogger.w(TAG, "MQTT Web 回包为空，跳过发布");
            return;
        }
        // Web replies are published with QoS 1 and queued for a later flush if they cannot be sent
        // now.
        publishData(PUSH_WEB_TOPIC + LibAppUtils.getSn(), com.alibaba.fastjson.JSON.toJSONString(webReportBean), true);
    }

    /**
     * Blocks the calling thread and is never queued. A false result means the reply was not
     * confirmed as sent on the current client.
     */
    public boolean publishWebMessageSync(DmsRemoteWebReportBean webReportBean) {
        if (webReportBean == null) {
            CoreLogger.w(TAG, "MQTT Web 同步回包为空，跳过发布");
            return false;
        }
        return publishDataSync(PUSH_WEB_TOPIC + LibAppUtils.getSn(), com.alibaba.fastjson.JSON.toJSONString(webReportBean));
    }

    /**
     * A missing or disconnected client also starts a reconnect loop. MqttException goes through
     * the retry policy and returns false.
     */
    private boolean publishDataSync(String topic, String json) {
        try {
            MqttClient currentClient = session.getCurrentClient();
            if (shuttingDown.get()) {
                return false;
            }
            if (currentClient == null) {
                CoreLogger.w(TAG, "MQTT 同步发布失败: client is null");
                startReconnect();
                return false;
            }
            if (!isCurrentClient(currentClient) || !currentClient.isConnected()) {
                CoreLogger.w(TAG, "MQTT 同步发布失败: client is not connected");
                startReconnect();
                return false;
            }
            if (!isCurrentClient(currentClient)) return false;
            MqttMessage message = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            currentClient.publish(topic, message);
            // The client may be replaced during the blocking publish, so success also requires it
            // to still be current afterwards.
            return isCurrentClient(currentClient);
        } catch (MqttException e) {
            handleConnectionFailure("同步发布失败", e);
            return false;
        }
    }

    //发布消息
    public void publishData(String topic, String json) {
        // Public publishes with no status tracking and no queueing. QoS is 0 unless the topic is
        // the status topic.
        publishData(topic, json, false);
    }

    /**
     * Overload without status tracking. The -1 generation is never compared because statusId is
     * null.
     */
    private void publishData(String topic, String json, boolean queueIfUnsent) {
        publishData(topic, json, queueIfUnsent, null, null, -1L, null);
    }

    /**
     * Does the publish on an io thread and logs the Boolean result or error on the main thread.
     * Failure paths queue the message only when queueIfUnsent is true.
     */
    private void publishData(String topic, String json, boolean queueIfUnsent,
                             String statusId, String deviceId, long connectionGeneration,
                             Boolean cateringLink) {
        Observable.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            if (shuttingDown.get()) return false;
                            // Drops a status report whose id or generation no longer matches the
                            // helper's current values.
                            if (statusId != null && (!statusId.equals(MyMqttHelper.this.statusId)
                                    || connectionGeneration != statusConnectionGeneration)) {
                                return false;
                            }
                            MqttClient currentClient = session.getCurrentClient();
                            if (currentClient == null) {
                                CoreLogger.w(TAG, "MQTT client is null, publish skipped");
                                if (queueIfUnsent) {
                                    enqueuePendingWebMessage(topic, json);
                                }
                                startReconnect();
                                return false;
                            }
                            if (!isCurrentClient(currentClient)
                                    || !currentClient.isConnected()) {
                                CoreLogger.w(TAG, "MQTT client is not connected, publish skipped and reconnect scheduled");
                                if (queueIfUnsent) {
                                    enqueuePendingWebMessage(topic, json);
                                }
                                startReconnect();
                                return false;
                            }
                            if (!isCurrentClient(currentClient)) {
                                return false;
                            }

                            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
                            MqttMessage message = new MqttMessage(payload);
                            // Queued web replies and status reports use QoS 1; everything else
                            // uses QoS 0.
                            message.setQos((queueIfUnsent || PUSH_TOPIC.equals(topic)) ? 1 : 0);
                            currentClient.publish(topic, message);
                            // If the client was replaced during publish, the message counts as
                            // unsent and is queued again when queueing applies.
                            if (!isCurrentClient(currentClient)) {
                                if (queueIfUnsent) {
                                    enqueuePendingWebMessage(topic, json);
                                }
                                return false;
                            }
                            // Rechecks the generation, id and client under the lock, so an
                            // invalidation racing with this publish prevents the receipt from
                            // being recorded. The catering receipt is replaced only when this
                            // report carried cateringLink; otherwise the earlier one is kept.
                            if (statusId != null && !TextUtils.isEmpty(deviceId)) {
                                synchronized (statusReceiptLock) {
                                    if (connectionGeneration == statusConnectionGeneration
                                            && statusId.equals(MyMqttHelper.this.statusId)
                                            && isCurrentClient(currentClient)) {
                                        statusReceipt = new StatusReceipt(
                                                deviceId, statusId, connectionGeneration,
                                                SystemClock.elapsedRealtime(), cateringLink);
                                        if (cateringLink != null) {
                                            cateringReceipt = statusReceipt;
                                        }
                                    }
                                }
                            }
                            return true;
                        } catch (MqttException e) {
                            CoreLogger.e(TAG, "MQTT Web 回包发布失败", e);
                            if (queueIfUnsent) {
                                enqueuePendingWebMessage(topic, json);
                            }
                            handleConnectionFailure("Web 回包发布失败", e);
                            // Rethrown after queueing and policy handling, so the error consumer
                            // logs it as a failed task.
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean published) throws Exception {
                        // false covers every skip path, not just a disconnected client.
                        if (!published) {
                            CoreLogger.w(TAG, "Failed to publish web message, client not connected");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        CoreLogger.e(TAG, "MQTT Web 回包发布任务异常", throwable);
                    }
                });
    }

    /**
     * An identical topic and payload already queued is not added again. When full, entries are
     * removed from the head; for example, with 50 entries a new distinct reply evicts the first
     * one and the size stays 50.
     */
    private synchronized void enqueuePendingWebMessage(String topic, String json) {
        for (PendingMqttMessage pendingMessage : pendingWebMessages) {
            if (pendingMessage.matches(topic, json)) {
                return;
            }
        }
        while (pendingWebMessages.size() >= MAX_PENDING_WEB_MESSAGES) {
            PendingMqttMessage oldest = pendingWebMessages.pollFirst();
            if (oldest != null) {
                CoreLogger.w(TAG, "MQTT 待补发队列已满，移除最早消息");
            }
        }
        pendingWebMessages.offerLast(new PendingMqttMessage(topic, json));
    }

    /**
     * Returns early when the queue is empty, the client is disconnected, or another flush is
     * running. Messages are sent in FIFO order with QoS 1. A message that fails or whose client
     * changed goes back to the head, so order is kept for the next flush.
     */
    private void flushPendingWebMessages() {
        if (getPendingWebMessageCount() == 0 || !isConnected()) return;
        if (!pendingWebMessagesFlushing.compareAndSet(false, true)) return;
        Observable.fromCallable(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        int flushedCount = 0;
                        while (isConnected()) {
                            MqttClient expectedClient = session.getCurrentClient();
                            PendingMqttMessage pendingMessage = pollPendingWebMessage();
                            if (pendingMessage == null) {
                                break;
                            }
                            try {
                                if (!isCurrentClient(expectedClient)) {
                                    offerPendingWebMessageFirst(pendingMessage);
                                    break;
                                }
                                MqttMessage message = new MqttMessage(
                                        pendingMessage.payload.getBytes(StandardCharsets.UTF_8));
                                message.setQos(1);
                                expectedClient.publish(pendingMessage.topic, message);
                                if (!isCurrentClient(expectedClient)) {
                                    offerPendingWebMessageFirst(pendingMessage);
                                    break;
                                }
                                flushedCount++;
                            } catch (MqttException e) {
                                offerPendingWebMessageFirst(pendingMessage);
                                CoreLogger.e(TAG, "MQTT Web 回包补发失败", e);
                                handleConnectionFailure("Web 回包补发失败", e);
                                break;
                            }
                        }
                        return flushedCount;
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer flushedCount) {
                        pendingWebMessagesFlushing.set(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        pendingWebMessagesFlushing.set(false);
                        CoreLogger.e(TAG, "MQTT Web 回包补发任务异常", throwable);
                    }
                });
    }

    /**
     * These accessors synchronize on this object, the same monitor used by
     * enqueuePendingWebMessage and the reconnect methods.
     */
    private synchronized int getPendingWebMessageCount() {
        return pendingWebMessages.size();
    }

    private synchronized PendingMqttMessage pollPendingWebMessage() {
        return pendingWebMessages.pollFirst();
    }

    private synchronized void offerPendingWebMessageFirst(PendingMqttMessage pendingMessage) {
        pendingWebMessages.offerFirst(pendingMessage);
    }

    /**
     * 订阅主题
     */
    private boolean subscribeTopic() throws MqttException {
        // Subscribes the current client to the device command topic. Success is reported only if
        // the client is still current after subscribing, in which case
        // MqttStatusConnectionReadyEvent is posted so listeners can resend status.
        if (shuttingDown.get()) {
            return false;
        }
        String topic = SUBTOPIC + LibAppUtils.getSn();
        MqttClient currentClient = session.getCurrentClient();
        if (currentClient == null) {
            CoreLogger.e(TAG, "MQTT 订阅失败: client is null", null);
            return false;
        }
        if (!isCurrentClient(currentClient) || !currentClient.isConnected()) {
            CoreLogger.w(TAG, "MQTT 未连接，跳过订阅");
            return false;
        }
        if (!isCurrentClient(currentClient)) {
            return false;
        }
        //订阅传值
        currentClient.subscribe(topic);
        boolean stillCurrent = isCurrentClient(currentClient);
        if (stillCurrent) {
            CoreLogger.i(TAG, "MQTT 订阅成功 topic=" + topic);
            EventBus.getDefault().post(new MqttStatusConnectionReadyEvent());
        }
        return stillCurrent;
    }

    /**
     * 取消订阅主题
     */
    public void unsubscribeTopic() {
        // Best effort only: failures are logged, and the reconnect loop and receipts are left
        // untouched.
        String topic = SUBTOPIC + LibAppUtils.getSn();
        try {
            MqttClient currentClient = session.getCurrentClient();
            if (!isCurrentClient(currentClient)
                    || !currentClient.isConnected()) {
                CoreLogger.w(TAG, "MQTT 未连接，跳过取消订阅");
                return;
            }
            currentClient.unsubscribe(topic);
        } catch (MqttException e) {
            CoreLogger.e(TAG, "MQTT 取消订阅失败", e);
        }
    }

    /**
     * 判断当前的连接状态，true 连接成功，false 未连接成功
     */
    public boolean isConnected() {
        // Any exception during the check is logged and read as disconnected, so callers only ever
        // get a boolean.
        try {
            MqttClient currentClient = session.getCurrentClient();
            return isCurrentClient(currentClient) && currentClient.isConnected();
        } catch (Exception e) {
            CoreLogger.e(TAG, "MQTT 连接状态检查失败", e);
            return false;
        }
    }

    /**
     * Topic and payload pair for the retry queue. matches uses null-safe equality and serves the
     * duplicate check in enqueuePendingWebMessage.
     */
    private static class PendingMqttMessage {
        private final String topic;
        private final String payload;

        private PendingMqttMessage(String topic, String payload) {
            this.topic = topic;
            this.payload = payload;
        }

        private boolean matches(String otherTopic, String otherPayload) {
            return TextUtils.equals(topic, otherTopic) && TextUtils.equals(payload, otherPayload);
        }
    }
}
