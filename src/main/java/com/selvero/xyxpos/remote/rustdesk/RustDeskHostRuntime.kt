package com.selvero.xyxpos.remote.rustdesk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.util.UUID

private const val TAG = "DmsRustDesk"

/**
 * The remote-desktop host runtime, one per process. In the main process, after useDedicatedProcess,
 * it is the owner: it binds RustDeskHostService in :rustdesk, configures it through
 * RustDeskHostEndpoint, forwards commands and mirrors the state the host reports. In :rustdesk it is
 * the host: it runs the native core on the worker thread and grants a remote-control command only
 * after the local user accepts it on RustDeskHostActivity, or at once in unattended mode.
 * Both halves keep their own fields, so the two can also share one process, as under tests.
 */
internal object RustDeskHostRuntime {
    fun interface AuthorizationCancellation {
        fun cancelled(commandToken: String)
    }

    fun interface AuthorizationVisibility {
        fun changed(commandToken: String, visible: Boolean)
    }

    fun interface HomePasswordCallback {
        fun revealed(password: String?)
    }

    private val main = Handler(Looper.getMainLooper())

    /** Serializes every native call, off the main looper as RustDeskCore requires. */
    val worker = Handler(HandlerThread("RustDesk-worker").apply { start() }.looper)

    private var unattendedProvider: () -> Boolean = { false }
    private var identityProvider: (() -> RustDeskDeviceIdentity)? = null
    private var configProvider: (() -> RustDeskHostConfig)? = null
    private var brandIcon = 0
    private var launcher: ((Context, Intent) -> Boolean)? = null
    private var cancellation: AuthorizationCancellation? = null
    private var visibility: AuthorizationVisibility? = null
    @Volatile
    private var permitted = false

    /** Host: its own state. Owner: the last state the host published; STOPPED while unbound. */
    @Volatile
    var state = RustDeskHostState()
        private set

    /** Locale of the host's overlay and consent page; empty for the system locale. */
    @Volatile
    var languageTag = ""

    // ---- owner (main process)
    private var ownerPid = 0
    private var link: HostLink? = null
    private var inputReported = false
    private val commands = HashMap<String, RustDeskStartResult>()
    private val passwords = HashMap<String, HomePasswordCallback>()
    private val pending = HashMap<String, Long>()
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        received(message)
        true
    })

    // ---- host (:rustdesk process)
    var service: RustDeskHostService? = null

    /** The native core; created and used on the worker only. */
    @Volatile
    var core: RustDeskCore? = null
        private set
    @Volatile
    private var identity: RustDeskDeviceIdentity? = null
    @Volatile
    private var config: RustDeskHostConfig? = null
    @Volatile
    private var started = false
    private val authorizations = LinkedHashMap<String, Authorization>()
    internal var page: RustDeskHostActivity? = null

    private class Authorization(
        val host: Service,
        val token: String,
        val event: String,
        val deadline: Long,
        val result: RustDeskStartResult,
    ) {
        /** Set once the owner has been asked to show the consent page. */
        var asked = false
    }

    @JvmStatic
    fun setUnattendedAuthorizationProvider(provider: () -> Boolean) {
        unattendedProvider = provider
    }

    @JvmStatic
    fun setDeviceIdentityProvider(provider: () -> RustDeskDeviceIdentity) {
        identityProvider = provider
    }

    @JvmStatic
    fun setServerConfigProvider(provider: () -> RustDeskHostConfig) {
        configProvider = provider
    }

    @JvmStatic
    fun setBrandIcon(icon: Int) {
        brandIcon = icon
    }

    @JvmStatic
    fun setAuthorizationLauncher(launcher: (Context, Intent) -> Boolean) {
        this.launcher = launcher
    }

    @JvmStatic
    fun setAuthorizationCancellation(cancellation: AuthorizationCancellation) {
        this.cancellation = cancellation
    }

    @JvmStatic
    fun setAuthorizationVisibility(visibility: AuthorizationVisibility) {
        this.visibility = visibility
    }

    /** Host: the token awaits the local user. Owner: the host asked for it and hasn't ended it. */
    @JvmStatic
    fun isAuthorizationPending(token: String?): Boolean {
        val now = SystemClock.elapsedRealtime()
        val asked = authorizations[token]?.let { it.asked && it.deadline > now } ?: false
        return asked || (pending[token] ?: 0L) > now
    }

    /** Called in the main process only: the host then runs in :rustdesk, owned by this process. */
    @JvmStatic
    fun useDedicatedProcess(context: Context) {
        ownerPid = Process.myPid()
    }

    @JvmStatic
    fun hasInputService(): Boolean = inputReported || RustDeskInputService.instance != null

    @JvmStatic
    fun inputServiceEnabled(context: Context): Boolean {
        val component = ComponentName(context, RustDeskInputService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }

    /** Message.sendingUid, which the host checks on every message, is public from Android Q. */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun allowed(): Boolean = permitted

    /**
     * Owner: allowing binds and configures the host, forbidding disposes it. The host service
     * calls it when configured, and starts the native core.
     */
    @JvmStatic
    fun updatePermission(context: Context, allowed: Boolean) {
        permitted = allowed
        when {
            context is RustDeskHostService -> if (allowed) start(context)
            allowed -> connect(context.applicationContext)
            else -> disconnect()
        }
    }

    @JvmStatic
    fun reconnectRegistration(context: Context) {
        if (link == null) {
            if (permitted) connect(context.applicationContext)
        } else {
            send(9) {}
        }
    }

    @JvmStatic
    fun launchAccessibilityAuthorization(intent: Intent): Boolean {
        if (link?.host == null || !inputReported) return false
        send(7) { it.putString("token", intent.getStringExtra(RustDeskHostActivity.EXTRA_TOKEN)) }
        return true
    }

    /** The callback runs on the main thread, with null when no host can give the password. */
    @JvmStatic
    fun revealHomePassword(request: String, callback: HomePasswordCallback) {
        if (link?.host == null) {
            main.post { callback.revealed(null) }
            return
        }
        passwords[request] = callback
        send(10) { it.putString("request", request) }
    }

    @JvmStatic
    fun hideHomePassword(request: String) {
        passwords.remove(request)
        send(11) { it.putString("request", request) }
    }

    /**
     * Owner: asks the host to grant a remote-control session for a backend command (event names
     * the request on the consent page). The result comes once, on the main thread: success when
     * the local user accepted or the device is unattended, else the failure detail.
     */
    @JvmStatic
    fun request(context: Context, event: String, timeoutMillis: Long, result: RustDeskStartResult) {
        main.post {
            if (!permitted || link == null) {
                result.complete(false, context.getString(R.string.rd_control_disabled))
                return@post
            }
            val command = UUID.randomUUID().toString()
            commands[command] = result
            send(3) {
                it.putString("command", command)
                it.putString("event", event)
                it.putLong("deadline", SystemClock.elapsedRealtime() + timeoutMillis)
            }
            // The host drops a request that reaches it late with no reply, so the owner times out too.
            main.postDelayed({
                commands.remove(command)?.let { late ->
                    send(4) { it.putString("command", command) }
                    late.complete(false, context.getString(R.string.rd_control_timeout))
                }
            }, timeoutMillis)
        }
    }

    private class HostLink(val context: Context, val epoch: String) : ServiceConnection {
        var host: Messenger? = null
        var bound = false
        val queued = ArrayList<Pair<Int, (Bundle) -> Unit>>()
        var configure: (Bundle) -> Unit = {}

        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            if (link !== this) return
            host = Messenger(binder)
            send(1, configure)
            queued.forEach { (what, fill) -> send(what, fill) }
            queued.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            if (link === this) lost(context)
        }
    }

    private fun connect(context: Context) {
        if (link != null) return
        val created = HostLink(context, UUID.randomUUID().toString())
        link = created
        state = RustDeskHostState(RustDeskHostPhase.STARTING)
        // The providers block on the network and refuse the main thread.
        worker.post {
            try {
                val identity = checkNotNull(identityProvider).invoke()
                val config = checkNotNull(configProvider).invoke().also { it.validate() }
                main.post {
                    if (link !== created) return@post
                    created.configure = {
                        it.putInt("ownerPid", ownerPid)
                        it.putString("id", identity.id)
                        it.putString("deviceSn", identity.deviceSn)
                        it.putString("idServer", config.idServer)
                        it.putString("relayServer", config.relayServer)
                        it.putString("key", config.publicKey)
                        it.putInt("icon", brandIcon)
                        it.putString("language", language(context))
                    }
                    created.bound = context.bindService(
                        Intent(context, RustDeskHostService::class.java),
                        created,
                        Context.BIND_AUTO_CREATE
                    )
                    if (!created.bound) failed(created, "RustDesk host service cannot be bound")
                }
            } catch (error: Exception) {
                Log.e(TAG, "RustDesk host configuration failed", error)
                main.post { failed(created, error.message.orEmpty()) }
            }
        }
    }

    private fun failed(failed: HostLink, failure: String) {
        if (link !== failed) return
        link = null
        state = RustDeskHostState(RustDeskHostPhase.FAILED, failure = failure)
    }

    private fun disconnect() {
        val current = link ?: return
        send(2) {}
        link = null
        if (current.bound) current.context.unbindService(current)
        lost(current.context)
        state = RustDeskHostState()
    }

    /** The host went away: what waited on it fails or ends. */
    private fun lost(context: Context) {
        link?.host = null
        state = RustDeskHostState()
        inputReported = false
        val waiting = commands.values.toList()
        commands.clear()
        waiting.forEach { it.complete(false, context.getString(R.string.rd_control_interrupted)) }
        val callbacks = passwords.values.toList()
        passwords.clear()
        callbacks.forEach { it.revealed(null) }
        val tokens = pending.keys.toList()
        pending.clear()
        tokens.forEach { cancellation?.cancelled(it) }
    }

    private fun language(context: Context): String =
        context.resources.configuration.locales.get(0)?.toLanguageTag().orEmpty()

    /** Owner to host: queued until the host is connected, dropped while no host is wanted. */
    private fun send(what: Int, fill: (Bundle) -> Unit) {
        val current = link ?: return
        val target = current.host
        if (target == null) {
            current.queued += what to fill
            return
        }
        try {
            RustDeskProcessProtocol.send(target, what, current.epoch, if (what == 1) replies else null, fill)
        } catch (error: RemoteException) {
            Log.e(TAG, "RustDesk host unavailable what=$what", error)
            lost(current.context)
        }
    }

    private fun received(message: Message) {
        val current = link ?: return
        val data = message.data
        if (message.sendingUid != Process.myUid() || data.getString("epoch") != current.epoch) return
        when (message.what) {
            20 -> {
                state = RustDeskHostState(
                    phase = RustDeskHostPhase.valueOf(data.getString("phase").orEmpty()),
                    id = data.getString("id").orEmpty(),
                    failure = data.getString("failure").orEmpty(),
                    registrationStatus = if (data.containsKey("registrationStatus")) {
                        data.getInt("registrationStatus")
                    } else null,
                )
                inputReported = data.getBoolean("accessibility")
            }

            21 -> {
                val failure = "RustDesk identity mismatch; expected=${data.getString("expected")} " +
                        "actual=${data.getString("actual")}"
                Log.e(TAG, failure)
                state = state.copy(phase = RustDeskHostPhase.FAILED, failure = failure)
            }

            22 -> commands.remove(data.getString("command"))
                ?.complete(data.getBoolean("success"), data.getString("detail"))

            23 -> {
                val token = data.getString("token") ?: return
                pending[token] = data.getLong("deadline")
                inputReported = data.getBoolean("accessibility")
                send(8) {
                    it.putString("token", token)
                    it.putString("language", language(current.context))
                }
                val intent = RustDeskHostActivity.authorizationIntent(current.context, token)
                val launched = try {
                    launcher?.invoke(current.context, intent) ?: false
                } catch (error: Exception) {
                    Log.e(TAG, "RustDesk authorization launch failed token=$token", error)
                    false
                }
                if (!launched) send(6) { it.putString("token", token) }
            }

            24 -> data.getString("token")?.let { token ->
                pending.remove(token)
                cancellation?.cancelled(token)
            }

            25 -> data.getString("token")?.let { token ->
                visibility?.changed(token, data.getBoolean("visible"))
            }

            27 -> passwords.remove(data.getString("request"))?.revealed(data.getString("password"))
        }
    }

    // ---- host side

    private fun start(host: RustDeskHostService) {
        if (started) return
        started = true
        publish(RustDeskHostState(RustDeskHostPhase.STARTING))
        worker.post {
            try {
                val identity = checkNotNull(identityProvider).invoke()
                val config = checkNotNull(configProvider).invoke().also { it.validate() }
                val core = core ?: RustDeskCore(host).also { core = it }
                val directory = host.filesDir
                val file = File(directory, "rustdesk.toml")
                file.writeText(
                    RustDeskHostIdentity.configuration(
                        if (file.exists()) file.readText() else "",
                        identity,
                        File(directory, "rustdesk.secret")
                    )
                )
                core.initialize(directory.absolutePath)
                core.bindFixedDeviceId(identity.id)
                // A disposed host left the core stopped, and the core keeps its options.
                core.option("stop-service", "")
                this.identity = identity
                this.config = config
                register(core)
                host.refresh()
            } catch (error: Exception) {
                Log.e(TAG, "RustDesk host start failed", error)
                main.post {
                    publish(RustDeskHostState(RustDeskHostPhase.FAILED, failure = error.message.orEmpty()))
                    started = false
                }
            }
        }
    }

    /** Host: the native start has begun and the host hasn't been stopped since. */
    val running: Boolean
        get() = started

    /** Worker: hands the server settings to the core, which then registers with the ID server. */
    internal fun register(core: RustDeskCore) {
        val config = config ?: return
        core.option("custom-rendezvous-server", config.idServer)
        core.option("relay-server", config.relayServer)
        core.option("key", config.publicKey)
    }

    /** Worker: the id the core reports must stay the backend's id. */
    internal fun checkIdentity(actual: String) {
        val expected = identity?.id ?: return
        if (actual != expected) throw RustDeskIdentityMismatch(expected, actual)
    }

    /** Main thread: records the host state and sends it to the owner when it changed. */
    internal fun publish(next: RustDeskHostState) {
        if (!started && next.phase != RustDeskHostPhase.STOPPED) return
        val changed = next != state
        state = next
        if (changed) RustDeskHostEndpoint.publish(next)
    }

    /** The input service came or went; the owner learns it with the state. */
    internal fun inputChanged() {
        if (started) RustDeskHostEndpoint.publish(state)
    }

    fun stop(service: RustDeskHostService) {
        publish(RustDeskHostState())
        started = false
        service.attachOverlay(null)
        service.stopSelf()
    }

    fun stopSharing(host: Service) {
        (host as? RustDeskHostService)?.stopSharing()
    }

    fun requestFromProcess(host: Service, event: String, deadline: Long, result: RustDeskStartResult) {
        val authorization = Authorization(host, UUID.randomUUID().toString(), event, deadline, result)
        authorizations[authorization.token] = authorization
        main.postAtTime(
            { end(authorization, false, host.getString(R.string.rd_control_timeout)) },
            authorization,
            SystemClock.uptimeMillis() + (deadline - SystemClock.elapsedRealtime())
        )
        // Read on the worker: the policy provider may read files. Queued behind the native start.
        worker.post {
            val unattended = try {
                unattendedProvider()
            } catch (error: Exception) {
                Log.e(TAG, "RustDesk unattended policy unreadable", error)
                false
            }
            main.post {
                if (authorizations[authorization.token] !== authorization) return@post
                when {
                    !permitted || state.phase != RustDeskHostPhase.LISTENING &&
                            state.phase != RustDeskHostPhase.CAPTURING ->
                        end(authorization, false, host.getString(R.string.rd_control_disabled))

                    unattended -> end(authorization, true, null)
                    else -> {
                        authorization.asked = true
                        if (!RustDeskHostEndpoint.requestAuthorization(authorization.token, deadline)) {
                            end(authorization, false, host.getString(R.string.rd_control_interrupted))
                        }
                    }
                }
            }
        }
    }

    fun cancelCommandForResult(result: RustDeskStartResult) {
        authorizations.values.firstOrNull { it.result === result }?.let { finish(it) }
    }

    fun failCommand(token: String?, detail: String) {
        authorizations[token]?.let { end(it, false, detail) }
    }

    /** The consent page's answer: accepting grants the command, rejecting fails it. */
    fun answerAuthorization(token: String?, accept: Boolean) {
        val authorization = authorizations[token] ?: return
        end(
            authorization,
            accept,
            if (accept) null else authorization.host.getString(R.string.rd_control_cancelled)
        )
    }

    /** Every pending command fails; the host is going away. */
    internal fun interruptAuthorizations() {
        authorizations.values.toList().forEach {
            end(it, false, it.host.getString(R.string.rd_control_interrupted))
        }
    }

    fun authorizationEvent(token: String?): String = authorizations[token]?.event.orEmpty()

    private fun end(authorization: Authorization, success: Boolean, detail: String?) {
        if (finish(authorization)) authorization.result.complete(success, detail)
    }

    /** Drops a pending command without completing it: the owner's prompt and the page close. */
    private fun finish(authorization: Authorization): Boolean {
        if (authorizations[authorization.token] !== authorization) return false
        authorizations.remove(authorization.token)
        main.removeCallbacksAndMessages(authorization)
        if (authorization.asked) RustDeskHostEndpoint.authorizationCancelled(authorization.token)
        page?.takeIf { it.token == authorization.token }?.finish()
        return true
    }
}
