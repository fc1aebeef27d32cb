package com.selvero.xyxpos.remote.rustdesk

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service of the :rustdesk process. Its window draws the host overlay, and its
 * context opens the consent page from the background.
 */
internal class RustDeskInputService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        RustDeskHostRuntime.service?.attachOverlay(this)
        RustDeskHostRuntime.inputChanged()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        gone()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        gone()
        super.onDestroy()
    }

    private fun gone() {
        if (instance !== this) return
        instance = null
        RustDeskHostRuntime.service?.attachOverlay(null)
        RustDeskHostRuntime.inputChanged()
    }

    companion object {
        var instance: RustDeskInputService? = null
            private set
    }
}
