package com.selvero.xyxpos.remote.rustdesk

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host service in the :rustdesk process. The owner binds it and speaks to it through
 * RustDeskHostEndpoint. While the host runs it polls the native core for its registration, its
 * client connections and the temporary password, publishes the state and shows pending client
 * requests on the overlay, where the local user accepts or rejects them.
 */
internal class RustDeskHostService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var overlay: RustDeskHostOverlay? = null
    private var requests: List<RustDeskControlRequest> = emptyList()
    private var accepted: List<Int> = emptyList()
    private val revealed = HashSet<String>()
    private val poll = Runnable { refresh() }

    /** The device id and temporary password last read from the core. */
    var credentials: RustDeskTemporaryCredentials? = null
        private set

    override fun onCreate() {
        super.onCreate()
        RustDeskHostRuntime.service = this
        RustDeskInputService.instance?.let { attachOverlay(it) }
    }

    override fun onBind(intent: Intent): IBinder = RustDeskHostEndpoint.bind(this)

    override fun onDestroy() {
        attachOverlay(null)
        RustDeskHostRuntime.worker.removeCallbacks(poll)
        if (RustDeskHostRuntime.service === this) RustDeskHostRuntime.service = null
        RustDeskHostEndpoint.destroyed()
        super.onDestroy()
    }

    /** Draws the overlay in the input service's window, or takes it down when input is null. */
    fun attachOverlay(input: RustDeskInputService?) {
        overlay?.dismiss()
        overlay = null
        if (input == null) return
        try {
            overlay = RustDeskHostOverlay(input, ::answerRequest, ::stopSharing)
                .also { it.show() }
            overlay?.update(requests, accepted.size, credentials)
        } catch (error: Exception) {
            Log.e("DmsRustDesk", "RustDesk overlay failed", error)
            overlay = null
        }
    }

    /** Worker: reads the core and hands the result to the main thread; repeats every second. */
    fun refresh() {
        RustDeskHostRuntime.worker.removeCallbacks(poll)
        val core = RustDeskHostRuntime.core ?: return
        if (!RustDeskHostRuntime.running) return
        try {
            val id = core.id()
            RustDeskHostRuntime.checkIdentity(id)
            val status = JSONObject(core.connectionStatus()).getInt("status_num")
            val clients = JSONArray(core.clients().ifEmpty { "[]" })
            val connections = (0 until clients.length()).map { clients.getJSONObject(it) }
            val waiting = connections.filter { !it.optBoolean("authorized") }.map {
                RustDeskControlRequest(it.getInt("id"), it.optString("peer_id"), it.optString("name"))
            }
            val active = connections.filter { it.optBoolean("authorized") }.map { it.getInt("id") }
            val current = RustDeskTemporaryCredentials(id, core.temporaryPassword())
            main.post {
                requests = waiting
                accepted = active
                credentials = current
                RustDeskHostRuntime.publish(
                    RustDeskHostState(
                        if (active.isEmpty()) RustDeskHostPhase.LISTENING else RustDeskHostPhase.CAPTURING,
                        id,
                        "",
                        status
                    )
                )
                overlay?.update(waiting, active.size, current)
            }
            RustDeskHostRuntime.worker.postDelayed(poll, 1_000L)
        } catch (error: RustDeskIdentityMismatch) {
            Log.e("DmsRustDesk", "RustDesk identity changed", error)
            main.post {
                RustDeskHostEndpoint.identityFailed(error)
                RustDeskHostRuntime.publish(RustDeskHostState(RustDeskHostPhase.FAILED, id = error.actual, failure = error.message.orEmpty()))
            }
        } catch (error: Exception) {
            Log.e("DmsRustDesk", "RustDesk host poll failed", error)
            RustDeskHostRuntime.worker.postDelayed(poll, 1_000L)
        }
    }

    fun answerRequest(request: RustDeskControlRequest, accept: Boolean) {
        RustDeskHostRuntime.worker.post {
            try {
                RustDeskHostRuntime.core?.answer(request.connectionId, accept)
                if (!accept) RustDeskHostRuntime.core?.close(request.connectionId)
            } catch (error: Exception) {
                Log.e("DmsRustDesk", "RustDesk answer failed connection=${request.connectionId}", error)
            }
            refresh()
        }
    }

    /** Hands the server settings to the core again when forced or offline, so it registers anew. */
    fun reconnectRegistration(reason: String, force: Boolean) {
        Log.i("DmsRustDesk", "RustDesk reconnect reason=$reason force=$force")
        if (!RustDeskHostRuntime.running) {
            RustDeskHostRuntime.updatePermission(this, true)
            return
        }
        RustDeskHostRuntime.worker.post {
            val core = RustDeskHostRuntime.core ?: return@post
            try {
                if (force || !RustDeskHostRuntime.state.online) RustDeskHostRuntime.register(core)
            } catch (error: Exception) {
                Log.e("DmsRustDesk", "RustDesk reconnect failed", error)
            }
            refresh()
        }
    }

    fun revealHomePassword(request: String, callback: (String?) -> Unit) {
        RustDeskHostRuntime.worker.post {
            val password = try {
                RustDeskHostRuntime.core?.temporaryPassword()?.ifEmpty { null }
            } catch (error: Exception) {
                Log.e("DmsRustDesk", "RustDesk password unavailable", error)
                null
            }
            main.post {
                if (password != null) revealed += request
                callback(password)
            }
        }
    }

    /** A password once shown is replaced when its page hides it. */
    fun hideHomePassword(request: String) {
        if (!revealed.remove(request)) return
        RustDeskHostRuntime.worker.post {
            try {
                RustDeskHostRuntime.core?.refreshTemporaryPassword()
            } catch (error: Exception) {
                Log.e("DmsRustDesk", "RustDesk password refresh failed", error)
            }
            refresh()
        }
    }

    /** Withdraws what waits on the local user: pending commands fail, client requests are refused. */
    fun revoke() {
        RustDeskHostRuntime.interruptAuthorizations()
        requests.forEach { answerRequest(it, false) }
    }

    /** Ends the session: every accepted connection is closed. */
    fun stopSharing() {
        val sessions = accepted
        RustDeskHostRuntime.worker.post {
            sessions.forEach {
                try {
                    RustDeskHostRuntime.core?.close(it)
                } catch (error: Exception) {
                    Log.e("DmsRustDesk", "RustDesk close failed connection=$it", error)
                }
            }
            refresh()
        }
    }
}
