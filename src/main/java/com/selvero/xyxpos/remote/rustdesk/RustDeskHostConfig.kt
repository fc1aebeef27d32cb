package com.selvero.xyxpos.remote.rustdesk

/**
 * ID server, relay server and server public key handed to the native core. The constructor takes
 * the key as key; Java reads it back as getPublicKey().
 */
internal class RustDeskHostConfig(
    val idServer: String,
    val relayServer: String,
    key: String,
) {
    val publicKey: String = key

    /** Throws an IllegalArgumentException, with no cause, when any value is blank or holds whitespace. */
    fun validate() {
        require(listOf(idServer, relayServer, publicKey).all { value ->
            value.isNotBlank() && value.none(Char::isWhitespace)
        }) { "RustDesk server config is incomplete or invalid" }
    }
}
