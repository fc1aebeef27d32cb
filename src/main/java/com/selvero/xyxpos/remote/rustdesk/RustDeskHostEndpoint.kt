/*
 * Runs inside the remote-desktop service process and exchanges Messenger messages with an owner
 * process. Incoming codes are dispatched on the main looper, and outgoing ones go through send to
 * the single bound client. bind must run before configure so that host and dedicated are set. Code
 * 1 (configure) binds a reply Messenger and a non-empty epoch, and later commands are acted on
 * only when their epoch matches and the endpoint is not exiting. dispose tears sharing down once
 * and, in the dedicated process, kills the process after native shutdown runs on the runtime
 * worker.
 */
package com.selvero.xyxpos.remote.rustdesk

import android.app.Application
import android.app.Service
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import java.io.File

private const val TAG = "DmsRustDesk"

internal object RustDeskHostEndpoint {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pending start commands are keyed by command string so that code 4 can cancel the matching
     * result. Each result removes its own entry when it completes.
     */
    private val commands = LinkedHashMap<String, RustDeskStartResult>()
    private var client: Messenger? = null
    private var death: IBinder.DeathRecipient? = null
    private var host: Service? = null
    /**
     * Stays empty until configure accepts a session. While it is empty, a code 2 dispose request
     * passes without any epoch match.
     */
    private var epoch = ""
    private var dedicated = false
    /**
     * Set only by dispose and never cleared. After that, configure returns early and every other
     * message falls through without effect.
     */
    private var exiting = false

    internal val terminating: Boolean
        get() = exiting

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.sendingUid != Process.myUid()) return@Handler true
        try {
            when {
                message.what == 1 -> configure(message)
                // Code 2 disposes when not already exiting and either no session is configured yet
                // or the epoch matches. For example, while epoch is "" any code 2 message is
                // accepted.
                message.what == 2 &&
                        !exiting && (epoch.isEmpty() ||
                        message.data.getString("epoch") == epoch) -> dispose()
                !exiting && message.data.getString("epoch") == epoch -> when (message.what) {
                    3 -> {
                        val command = message.data.getString("command").orEmpty()
                        val deadline = message.data.getLong("deadline")
                        // A deadline that has already passed drops the request without sending any
                        // reply to the client.
                        if (deadline <= SystemClock.elapsedRealtime()) return@Handler true
                        val result = RustDeskStartResult { success, detail ->
                            commands.remove(command)
                            send(22) {
                                it.putString("command", command)
                                it.putBoolean("success", success)
                                it.putString("detail", detail)
                            }
                        }
                        // The result is stored before the request is made, so a completion that
                        // fires during requestFromProcess still finds and removes its entry.
                        commands[command] = result
                        RustDeskHostRuntime.requestFromProcess(
                            checkNotNull(host),
                            message.data.getString("event").orEmpty(),
                            deadline,
                            result
                        )
                    }

                    // Cancels only while the command is still pending; a null or unknown command
                    // does nothing.
                    4 -> message.data.getString("command")
                        ?.let { commands.remove(it) }
                        ?.let(RustDeskHostRuntime::cancelCommandForResult)

                    5 -> RustDeskHostRuntime.stopSharing(checkNotNull(host))

                    6 -> RustDeskHostRuntime.failCommand(
                        message.data.getString("token"),
                        "\u65e0\u6cd5\u6253\u5f00\u53d7\u63a7\u6388\u6743\u6d41\u7a0b"
                    )

                    7 -> {
                        val token = message.data.getString("token")
                        if (RustDeskHostRuntime.isAuthorizationPending(token)) {
                            // If no input service is running, the authorization screen is not
                            // launched and nothing is sent back.
                            val service = RustDeskInputService.instance ?: return@Handler true
                            try {
                                service.startActivity(
                                    RustDeskHostActivity.authorizationIntent(service, token)
                                )
                            } catch (error: Exception) {
                                Log.e(TAG, "Accessibility authorization launch failed token=$token", error)
                            }
                        }
                    }

                    8 -> {
                        val token = message.data.getString("token")
                        if (RustDeskHostRuntime.isAuthorizationPending(token)) {
                            // The language is replaced only while the token's authorization is
                            // pending, and the stored value is echoed back with code 26.
                            RustDeskHostRuntime.languageTag =
                                message.data.getString("language").orEmpty()
                            send(26) {
                                it.putString("token", token)
                                it.putString(
                                    "language",
                                    RustDeskHostRuntime.languageTag
                                )
                            }
                        }
                    }

                    9 -> {
                        RustDeskHostRuntime.service?.reconnectRegistration("manual", true)
                    }

                    10 -> {
                        val request = message.data.getString("request")
                            ?: return@Handler true
                        val service = RustDeskHostRuntime.service
                        if (service == null) {
                            // With no running service, the reply still goes out, carrying a null
                            // password.
                            publishHomePassword(request, null)
                        } else {
                            service.revealHomePassword(request) { password ->
                                publishHomePassword(request, password)
                            }
                        }
                    }

                    11 -> {
                        message.data.getString("request")?.let { request ->
                            RustDeskHostRuntime.service?.hideHomePassword(request)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "Remote process message failed what=${message.what} epoch=$epoch", error)
            dispose()
        }
        true
    })

    fun bind(service: Service): IBinder {
        host = service
        // Takes the process name from the platform on API 28 and later; otherwise it uses the
        // first NUL-terminated entry of /proc/self/cmdline. A read failure yields "", which leaves
        // dedicated false.
        val process = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else {
            try {
                File("/proc/self/cmdline").readText().substringBefore('\u0000')
            } catch (error: Exception) {
                Log.e(TAG, "Cannot confirm remote process name", error)
                ""
            }
        }
        // Only a process named "<package>:rustdesk" counts as dedicated. This flag gates
        // configure, the process kill in dispose and destroyed.
        dedicated = process == service.packageName + ":rustdesk"
        return messenger.binder
    }

    private fun configure(message: Message) {
        if (exiting) return
        val reply = checkNotNull(message.replyTo)
        // Rejects the configuration unless this is the dedicated process and the owner's pid
        // differs from this one; the thrown exception leads to disposal.
        check(dedicated && message.data.getInt("ownerPid") != Process.myPid()) {
            "RustDesk must run in a dedicated process"
        }
        val identity = RustDeskDeviceIdentity(
            id = message.data.getString("id").orEmpty(),
            deviceSn = message.data.getString("deviceSn").orEmpty()
        )
        val config = RustDeskHostConfig(
            idServer = message.data.getString("idServer").orEmpty(),
            relayServer = message.data.getString("relayServer").orEmpty(),
            publicKey = message.data.getString("key").orEmpty()
        ).also { it.validate() }
        val session = message.data.getString("epoch").orEmpty()
        check(session.isNotEmpty())
        // A configure with a different epoch while a client is bound disposes instead of switching
        // sessions. The same epoch simply re-binds the reply Messenger.
        if (client != null && epoch != session) {
            dispose()
            return
        }
        // Unlinks the previous death recipient before the client is replaced, so the old binder
        // dying cannot dispose the new binding.
        client?.let { old -> death?.let { old.binder.unlinkToDeath(it, 0) } }
        client = reply
        epoch = session
        // Death notifications arrive on a binder thread, so disposal is posted to the main looper,
        // where all other state is touched.
        val observer = IBinder.DeathRecipient { main.post { dispose() } }
        reply.binder.linkToDeath(observer, 0)
        death = observer
        RustDeskHostRuntime.setDeviceIdentityProvider { identity }
        RustDeskHostRuntime.setServerConfigProvider { config }
        RustDeskHostRuntime.setBrandIcon(message.data.getInt("icon"))
        RustDeskHostRuntime.languageTag =
            message.data.getString("language").orEmpty()
        RustDeskHostRuntime.updatePermission(checkNotNull(host), true)
        // The current state is published right after configuration, so the owner sees it without
        // waiting for a change.
        publish(RustDeskHostRuntime.state)
    }

    fun publish(state: RustDeskHostState) = send(20) {
        it.putString("phase", state.phase.name)
        it.putString("id", state.id)
        it.putString("failure", state.failure)
        it.putInt("pid", Process.myPid())
        // When the status is null, the key is left out of the bundle rather than written with a
        // default.
        state.registrationStatus?.let { status ->
            it.putInt("registrationStatus", status)
        }
        it.putBoolean("accessibility", RustDeskInputService.instance != null)
    }

    fun identityFailed(error: RustDeskIdentityMismatch) {
        send(21) {
            it.putString("expected", error.expected)
            it.putString("actual", error.actual)
        }
    }

    fun requestAuthorization(token: String, deadline: Long): Boolean {
        // Returns false only when no client is bound. True means a send was attempted, because
        // send swallows RemoteException.
        if (client == null) return false
        send(23) {
            it.putString("token", token)
            it.putLong("deadline", deadline)
            it.putBoolean(
                "accessibility",
                RustDeskInputService.instance != null
            )
        }
        return true
    }

    fun authorizationCancelled(token: String) = send(
        24
    ) { it.putString("token", token) }

    fun authorizationVisible(token: String?, visible: Boolean) = send(
        25
    ) {
        it.putString("token", token)
        it.putBoolean("visible", visible)
    }

    private fun publishHomePassword(request: String, password: String?) = send(
        27
    ) {
        it.putString("request", request)
        it.putString("password", password)
    }

    private fun send(what: Int, fill: (Bundle) -> Unit) {
        // With no client bound, every outgoing message is dropped silently.
        val target = client ?: return
        try {
            RustDeskProcessProtocol.send(target, what, epoch) { fill(it) }
        } catch (error: RemoteException) {
            Log.e(TAG, "Remote owner unavailable epoch=$epoch what=$what", error)
            // Disposal is deferred to the main looper instead of running in the middle of the
            // caller that was sending.
            main.post { dispose() }
        }
    }

    private fun dispose() {
        // The first call wins, so repeated failures or death notifications tear down only once.
        if (exiting) return
        exiting = true
        val service = RustDeskHostRuntime.service
        // In the dedicated process, the service is stopped and the process is killed after native
        // shutdown. Elsewhere the process stays alive and the service only stops itself.
        if (dedicated) {
            service?.revoke()
            service?.stopSharing()
            service?.let { RustDeskHostRuntime.stop(it) }
            // Native shutdown runs on the worker; the process is killed once it finishes
            RustDeskHostRuntime.worker.post {
                try {
                    RustDeskHostRuntime.core?.option("stop-service", "Y")
                } catch (error: Exception) {
                    Log.e(TAG, "Remote native disposal failed epoch=$epoch", error)
                } finally {
                    destroyed()
                }
            }
            return
        }
        Log.e(TAG, "Refused to dispose host process pid=${Process.myPid()}")
        service?.revoke()
        service?.stopSharing()
        service?.stopSelf()
    }

    fun destroyed() {
        // Does nothing unless dispose has started in the dedicated process, so an ordinary service
        // teardown never kills the process.
        if (!exiting || !dedicated) return
        Log.i(TAG, "Remote native process disposed pid=${Process.myPid()} epoch=$epoch")
        // The kill is posted to the main looper, so messages already queued there still run first.
        main.post { Process.killProcess(Process.myPid()) }
    }
}
