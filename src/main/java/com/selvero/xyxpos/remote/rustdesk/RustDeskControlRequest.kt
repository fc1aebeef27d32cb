package com.selvero.xyxpos.remote.rustdesk

/**
 * A client connection of the native core that waits for the local user's answer.
 */
internal data class RustDeskControlRequest(
    val connectionId: Int,
    val peerId: String,
    val name: String,
)
