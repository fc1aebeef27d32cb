package com.selvero.xyxpos.core.packageinstall

/** The verdict on an APK: its package (when it could be read) and the reason. */
data class CoreApkTrustResult(
    val trusted: Boolean,
    val packageName: String?,
    val reason: String,
)
