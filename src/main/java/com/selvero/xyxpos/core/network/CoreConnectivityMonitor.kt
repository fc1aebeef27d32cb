/*
 * Keeps one shared snapshot of the default network that other code reads through state.value.
 * start is the only place that sets up updates: it writes the first snapshot itself, and from then
 * on the system callback replaces it on each capability change or loss. Each write swaps in a
 * whole new CoreConnectivityState, so a reader always sees connected and transport from the same
 * moment.
 */
package com.selvero.xyxpos.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the default network. start reads the current network at once and then listens for
 * changes; until then the state is unknown (connected == null).
 */
object CoreConnectivityMonitor {
    /** Holds the latest state; never null. */
    class State internal constructor() {
        /**
         * Volatile, because the value is written on the callback thread and read on others without
         * any lock.
         */
        @Volatile
        var value: CoreConnectivityState = CoreConnectivityState()
            internal set
    }

    val state = State()
    private var started = false

    @Synchronized
    fun start(context: Context) {
        // Guards against a second callback registration when start is called again.
        if (started) return
        val manager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Set only after the service was found, so a context with no ConnectivityManager leaves
        // start callable again.
        started = true
        val active = manager.activeNetwork
        // With no active network this writes a disconnected state rather than leaving it unknown.
        state.value = read(active?.let { manager.getNetworkCapabilities(it) })
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                state.value = read(capabilities)
            }

            override fun onLost(network: Network) {
                state.value = CoreConnectivityState(false, CoreConnectivityState.Transport.NONE)
            }
        })
    }

    private fun read(capabilities: NetworkCapabilities?): CoreConnectivityState {
        // A network without the INTERNET capability counts as disconnected even though it exists.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return CoreConnectivityState(false, CoreConnectivityState.Transport.NONE)
        }
        // The order decides when a network has several transports: one with both Wi-Fi and
        // cellular reports WIFI. A transport outside these three is OTHER.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CoreConnectivityState.Transport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CoreConnectivityState.Transport.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CoreConnectivityState.Transport.MOBILE
            else -> CoreConnectivityState.Transport.OTHER
        }
        return CoreConnectivityState(true, transport)
    }
}
