package com.selvero.xyxpos.core.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * Named private preference files. A write through putBoolean lands in the same instance that
 * preferences(context, name) returns, under the key as given.
 */
object CorePreferenceStorage {
    fun preferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putBoolean(context: Context, key: String, value: Boolean, name: String) {
        preferences(context, name).edit().putBoolean(key, value).apply()
    }
}
