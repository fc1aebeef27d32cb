package com.selvero.xyxpos.remote.rustdesk

/**
 * The device id and the temporary password a technician connects with.
 */
internal data class RustDeskTemporaryCredentials(
    val deviceId: String,
    val password: String,
)
