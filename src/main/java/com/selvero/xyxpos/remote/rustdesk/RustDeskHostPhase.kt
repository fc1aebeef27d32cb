/*
 * Lifecycle stages of the host, from stopped through capturing, or failed.
 */
package com.selvero.xyxpos.remote.rustdesk

internal enum class RustDeskHostPhase { STOPPED, STARTING, LISTENING, CAPTURING, FAILED }
