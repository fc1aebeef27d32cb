/*
 * Floats a small panel over other apps through the accessibility service's window manager. In it
 * the host user sees whether control is waiting or active, and can accept or reject the first
 * pending control request, go home, open an in-app page, or stop. update() copies the request
 * list, accepted count and credentials into the views, respond() hands the user's choice to the
 * answer callback, and render() turns the expanded flag and the held request into view visibility
 * and window width. show() must run before any layout update reaches the window, since attached
 * gates every updateViewLayout call. clampPosition() keeps the panel inside the real display after
 * drags, width changes and content resizes.
 */
package com.selvero.xyxpos.remote.rustdesk

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

internal class RustDeskHostOverlay(
    private val input: RustDeskInputService,
    private val answer: (RustDeskControlRequest, Boolean) -> Unit,
    private val stop: () -> Unit,
) {
    /**
     * Declared before uiContext because buildUiContext reads screen metrics through this window
     * manager, and property initializers run in order.
     */
    private val window = input.getSystemService(WindowManager::class.java)
    /**
     * Its density also drives dp(), so params below must be initialized after it.
     */
    private val uiContext = buildUiContext()
    private val root = LayoutInflater.from(uiContext).inflate(R.layout.rd_host_overlay, null)
    private val body = root.findViewById<View>(R.id.rd_overlay_body)
    private val status = root.findViewById<TextView>(R.id.rd_overlay_status)
    private val requestText = root.findViewById<TextView>(R.id.rd_overlay_request)
    private val answers = root.findViewById<View>(R.id.rd_overlay_answers)
    private val brand = root.findViewById<ImageButton>(R.id.rd_overlay_brand)
    /**
     * Height wraps content, and render() overwrites the width. The accessibility overlay type
     * needs the accessibility service's context, and not-focusable keeps key focus and outside
     * touches with the windows underneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = dp(16)
        y = dp(100)
    }
    /**
     * First pending request, or null. While it is non-null, the panel shows the answer buttons and
     * the brand button cannot collapse it.
     */
    private var request: RustDeskControlRequest? = null
    private var attached = false
    private var expanded = false
    init {
        brand.setImageResource(input.applicationInfo.icon)
        // Also reached from the drag listener's performClick on a tap, since that listener
        // consumes the touch events.
        brand.setOnClickListener {
            if (request == null) { expanded = !expanded; render() }
        }
        root.findViewById<View>(R.id.rd_overlay_accept).setOnClickListener {
            respond(true)
        }
        root.findViewById<View>(R.id.rd_overlay_reject).setOnClickListener {
            respond(false)
        }
        root.findViewById<View>(R.id.rd_overlay_home).setOnClickListener {
            input.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            if (request == null) { expanded = false; render() }
        }
        root.findViewById<View>(R.id.rd_overlay_dms).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dms://permission:8686/permission"))
                .setPackage(input.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
            try {
                input.startActivity(intent)
            } catch (error: Exception) {
                Log.e(
                    "DmsRustDesk",
                    "Open DMS page failed package=${input.packageName}",
                    error,
                )
                // Leaves the panel as it is when the page could not be started.
                return@setOnClickListener
            }
            if (request == null) { expanded = false; render() }
        }
        root.findViewById<View>(R.id.rd_overlay_stop).setOnClickListener { stop() }
        installDrag()
        // When the content changes size after the window is added, this re-clamps so a grown panel
        // stays on screen. The window is updated only if the position moved, so an unchanged
        // position causes no further layout.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (!attached) return@addOnLayoutChangeListener
            val sizeChanged = right - left != oldRight - oldLeft ||
                bottom - top != oldBottom - oldTop
            if (!sizeChanged) return@addOnLayoutChangeListener
            val previousX = params.x
            val previousY = params.y
            clampPosition()
            if (previousX != params.x || previousY != params.y) {
                window.updateViewLayout(root, params)
            }
        }
    }

    private fun buildUiContext(): Context {
        val context = input.createConfigurationContext(
            Configuration().apply {
                // Uses the physical display density so the inflated views match the real screen.
                densityDpi = screenMetrics().densityDpi
                setLocales(input.resources.configuration.locales)
                // A non-empty tag overrides the service's own locales; an empty tag keeps them.
                val tag = RustDeskHostRuntime.languageTag
                if (tag.isNotEmpty()) {
                    setLocale(Locale.forLanguageTag(tag))
                }
                fontScale = input.resources.configuration.fontScale
            },
        )
        return ContextThemeWrapper(context, input.applicationInfo.theme)
    }

    /**
     * render() runs while attached is still false, so it sets visibility and width without
     * touching a window that has no view yet.
     */
    fun show() {
        render()
        window.addView(root, params)
        attached = true
    }

    fun expand() { expanded = true; render() }

    fun update(
        requests: List<RustDeskControlRequest>,
        acceptedCount: Int,
        credentials: RustDeskTemporaryCredentials?,
    ) {
        // Only the head of the list is shown and answered; an empty list clears request.
        val firstRequest = requests.firstOrNull()
        if (firstRequest != request) {
            request = firstRequest
            // A new request forces the panel open; clearing it leaves expanded as it was.
            if (firstRequest != null) {
                expanded = true
            }
        }
        val text = uiContext.getString(
            if (acceptedCount > 0) R.string.rd_control_active else R.string.rd_waiting,
        )
        // Assigns only on change, avoiding a relayout when the status is the same.
        if (status.text.toString() != text) status.text = text
        requestText.text = firstRequest?.let {
            uiContext.getString(
                R.string.rd_control_request,
                it.name.ifBlank { it.peerId },
            )
        }.orEmpty()
        val credentialView = root.findViewById<View>(R.id.rd_overlay_credentials)
        // Credentials are passed only while a request is pending; otherwise the view gets null.
        RustDeskCredentialsView.bind(
            credentialView, firstRequest?.let { credentials },
        )
        // Re-enables the buttons that respond() disabled, so every update allows another answer.
        root.findViewById<View>(R.id.rd_overlay_accept).isEnabled = true
        root.findViewById<View>(R.id.rd_overlay_reject).isEnabled = true
        render()
    }

    fun dismiss() {
        // The guard makes repeated dismiss calls do nothing and keeps the flag in step with the
        // window.
        if (attached) {
            attached = false
            window.removeViewImmediate(root)
        }
    }
    fun hierarchy(): String = RustDeskViewHierarchy.describe(root)

    private fun respond(accept: Boolean) {
        // Does nothing if the request was cleared before the tap. Otherwise the buttons stay
        // disabled until the next update().
        val currentRequest = request ?: return
        root.findViewById<View>(R.id.rd_overlay_accept).isEnabled = false
        root.findViewById<View>(R.id.rd_overlay_reject).isEnabled = false
        answer(currentRequest, accept)
    }

    private fun render() {
        body.visibility = if (expanded) View.VISIBLE else View.GONE
        status.visibility = if (expanded) View.VISIBLE else View.GONE
        requestText.visibility = if (request != null) View.VISIBLE else View.GONE
        answers.visibility = if (request != null) View.VISIBLE else View.GONE
        // Example at density 2 on a 720 px wide screen: dp(340) is 680 and 720 minus dp(32) is
        // 656, so the expanded width is 656 while the collapsed width is 112.
        params.width = if (expanded) {
            minOf(dp(340), screenMetrics().widthPixels - dp(32))
        } else {
            dp(56)
        }
        if (attached) {
            clampPosition()
            window.updateViewLayout(root, params)
        }
    }

    private fun clampPosition() {
        val metrics = screenMetrics()
        // Keeps the whole width on screen; if the window is wider than the display, the range
        // collapses to 0.
        params.x = params.x.coerceIn(0, (metrics.widthPixels - params.width).coerceAtLeast(0))
        // root.height is 0 before the first layout, so at least dp(56) of height is reserved.
        params.y = params.y.coerceIn(
            0,
            (metrics.heightPixels - root.height.coerceAtLeast(dp(56))).coerceAtLeast(0),
        )
    }

    /**
     * Drag state lives in these locals captured by the listener and is reset on each press.
     */
    private fun installDrag() {
        var startX = 0f
        var startY = 0f
        var originX = 0
        var originY = 0
        var dragging = false
        brand.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    originX = params.x
                    originY = params.y
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Manhattan distance from the press point. At density 2 the threshold is 16
                    // px, so moving 10 px across and 7 px down (17) starts a drag, and once
                    // started it stays on until the next press.
                    val distance = abs(event.rawX - startX) + abs(event.rawY - startY)
                    if (distance > dp(8)) dragging = true
                    if (dragging) {
                        // Offsets are applied to the window origin captured at press, not to the
                        // last move, so rounding does not accumulate.
                        params.x = originX + (event.rawX - startX).roundToInt()
                        params.y = originY + (event.rawY - startY).roundToInt()
                        clampPosition()
                        if (attached) window.updateViewLayout(root, params)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A release without a drag counts as a tap on the brand button.
                    if (!dragging) view.performClick()
                    true
                }
                // Consumed without a click, so an interrupted gesture neither toggles nor moves
                // further.
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    /**
     * Real metrics cover the full display including system bars, so the bounds use the whole
     * screen.
     */
    private fun screenMetrics(): DisplayMetrics =
        DisplayMetrics().also { metrics ->
            @Suppress("DEPRECATION")
            window.defaultDisplay.getRealMetrics(metrics)
        }

    private fun dp(value: Int): Int =
        (value * uiContext.resources.displayMetrics.density).roundToInt()

}
