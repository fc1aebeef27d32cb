package com.selvero.xyxpos.core.ui.notice

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Holds the prominent notice that is on screen, if any. Used on the main thread. */
object CoreProminentNoticeManager {
    private val state = MutableLiveData<CoreProminentNoticeUiState?>()
    private var lastId = 0L

    val noticeState: LiveData<CoreProminentNoticeUiState?> get() = state

    internal fun show(message: String, durationMillis: Long): CoreProminentNoticeUiState =
        CoreProminentNoticeUiState(++lastId, message, SystemClock.elapsedRealtime() + durationMillis)
            .also { state.value = it }

    /** Clears the notice with this id; a later notice stays. */
    fun dismiss(id: Long) {
        if (state.value?.id == id) state.value = null
    }
}
