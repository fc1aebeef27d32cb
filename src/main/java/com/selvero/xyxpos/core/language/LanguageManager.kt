package com.selvero.xyxpos.core.language

import android.content.Context
import java.util.Locale

/**
 * The app's language. Nothing in the app chooses a language of its own, so the app follows the
 * system language: the attached contexts keep the system configuration, and the current language
 * is the first locale of that configuration.
 */
object LanguageManager {
    @Volatile
    private var appContext: Context? = null

    fun attachApplication(base: Context): Context = base

    fun attachActivity(base: Context): Context = base

    /** Keeps the application context for getCurrentLanguage calls that have none. */
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** The current language as a BCP 47 tag, e.g. "zh-CN". */
    fun getCurrentLanguage(context: Context?): String {
        val source = context ?: appContext
        val locale = source?.resources?.configuration?.locales?.takeIf { !it.isEmpty }?.get(0)
            ?: Locale.getDefault()
        return locale.toLanguageTag()
    }
}
