package com.selvero.xyxpos.core.network

/** The default network as last seen: connected is null while it is not yet known. */
data class CoreConnectivityState(
    val connected: Boolean? = null,
    val transport: Transport = Transport.NONE,
) {
    enum class Transport { NONE, WIFI, ETHERNET, MOBILE, OTHER }
}
