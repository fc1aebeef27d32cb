package com.selvero.xyxpos.remote.rustdesk

/**
 * ID server, relay server and server public key handed to the native core.
 */
internal class RustDeskHostConfig(
    val idServer: String,
    val relayServer: String,
    val publicKey: String,
) {
    /** Throws an IllegalArgumentException, with no cause, when any value is blank or holds whitespace. */
    fun validate() {
        require(listOf(idServer, relayServer, publicKey).all { value ->
            value.isNotBlank() && value.none(Char::isWhitespace)
        }) { "RustDesk server config is incomplete or invalid" }
    }
}
