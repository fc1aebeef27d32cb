package com.selvero.xyxpos.core.ui.notice

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Shows prominent notices one at a time in the middle of the screen. Each stays for its duration,
 * then [showNextNotice] is asked for the next; the activity finishes when there is none. Sizes
 * follow the subclass's design width, so the notice keeps its proportion on every screen.
 */
abstract class CoreProminentNoticeActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var text: TextView

    /** The screen width, in dp, that the notice's sizes are designed for. */
    protected abstract fun getNoticeDesignWidthDp(): Float

    /** Shows the next notice through [showErrorNotice]; false when there is none. */
    protected abstract fun showNextNotice(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scale = resources.displayMetrics.widthPixels / getNoticeDesignWidthDp()
        val pad = (32 * scale).toInt()
        text = TextView(this).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * scale)
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { setColor(0xFFC62828.toInt()); cornerRadius = 16 * scale }
        }
        setContentView(FrameLayout(this).apply {
            addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        // After a recreation the notice on screen carries on; otherwise the first one is asked for.
        val current = CoreProminentNoticeManager.noticeState.value
        if (savedInstanceState != null && current != null) render(current) else next()
    }

    /** Shows the message as an error notice for the given time. */
    protected fun showErrorNotice(message: String, durationMillis: Long) {
        render(CoreProminentNoticeManager.show(message, durationMillis))
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun render(state: CoreProminentNoticeUiState) {
        text.text = state.message
        main.removeCallbacksAndMessages(null)
        main.postDelayed({
            CoreProminentNoticeManager.dismiss(state.id)
            next()
        }, maxOf(0L, state.endsAt - SystemClock.elapsedRealtime()))
    }

    private fun next() {
        if (!showNextNotice()) finish()
    }
}
