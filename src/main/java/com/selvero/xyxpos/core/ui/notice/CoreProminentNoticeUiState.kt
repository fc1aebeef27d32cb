package com.selvero.xyxpos.core.ui.notice

/** The notice on screen: its id, its text, and when (elapsedRealtime) its time is up. */
data class CoreProminentNoticeUiState(val id: Long, val message: String, val endsAt: Long)
