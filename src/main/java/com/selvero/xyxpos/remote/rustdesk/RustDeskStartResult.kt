package com.selvero.xyxpos.remote.rustdesk

/**
 * Completes one remote-control command: success, or failure with a detail for the report.
 */
internal fun interface RustDeskStartResult {
    fun complete(success: Boolean, detail: String?)
}
