/*
 * Three plain states, WAITING, CONFIRMED and REBASED, with no fields or methods.
 */
package com.selvero.xyxpos.remote.rustdesk

internal enum class RustDeskEditableObservation {
    WAITING,
    CONFIRMED,
    REBASED
}
