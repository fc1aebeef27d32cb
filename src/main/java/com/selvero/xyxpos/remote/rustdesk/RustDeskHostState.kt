/*
 * Immutable snapshot of host phase, id, failure text and registration status; only status 1 counts
 * as online.
 */
package com.selvero.xyxpos.remote.rustdesk

internal data class RustDeskHostState(
    val phase: RustDeskHostPhase = RustDeskHostPhase.STOPPED,
    val id: String = "",
    val failure: String = "",
    val registrationStatus: Int? = null,
) {
    val online: Boolean
        get() = registrationStatus == 1
}
