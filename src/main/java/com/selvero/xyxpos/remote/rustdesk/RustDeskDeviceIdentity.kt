/*
 * Holds an ID and a serial number, and construction throws unless the ID passes requireId and the
 * serial is non-blank with no NUL character.
 */
package com.selvero.xyxpos.remote.rustdesk

internal data class RustDeskDeviceIdentity(
    val id: String,
    val deviceSn: String
) {
    init {
        RustDeskHostIdentity.requireId(id)
        require(deviceSn.isNotBlank() && '\u0000' !in deviceSn) {
            "Confirmed device SN is missing or invalid"
        }
    }
}
