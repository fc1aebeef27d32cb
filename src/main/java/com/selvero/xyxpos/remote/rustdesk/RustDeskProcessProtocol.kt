package com.selvero.xyxpos.remote.rustdesk

import android.os.Bundle
import android.os.Message
import android.os.Messenger

/**
 * Messages between the owner (main process) and the host (:rustdesk): each carries the owner's
 * epoch in its data, beside the fields that fill() adds.
 */
internal object RustDeskProcessProtocol {
    fun send(
        target: Messenger,
        what: Int,
        epoch: String,
        replyTo: Messenger? = null,
        fill: (Bundle) -> Unit,
    ) {
        val message = Message.obtain(null, what)
        message.data = Bundle().also {
            it.putString("epoch", epoch)
            fill(it)
        }
        message.replyTo = replyTo
        target.send(message)
    }
}
