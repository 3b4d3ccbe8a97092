/*
 * Reads and writes SharedPreferences through AppContext.app, opening the named file in private
 * mode on each call, so it needs AppContext.app to be set first.
 */
package com.bravevo.withme.util

import android.content.Context
import android.content.SharedPreferences
import com.bravevo.withme.AppContext

/**
 * SharedPreferences access; spName is the preferences file (default [DEFAULT_SP_NAME]).
 */
object SpHelper {
    const val DEFAULT_SP_NAME = "SP_NAME_DEFAULT"

    private fun sp(spName: String): SharedPreferences =
        AppContext.app.getSharedPreferences(spName, Context.MODE_PRIVATE)

    fun getBoolean(key: String, spName: String = DEFAULT_SP_NAME, defValue: Boolean = false): Boolean =
        sp(spName).getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean, spName: String = DEFAULT_SP_NAME) {
        // apply() writes to disk in the background; reads see the value at once, before it is
        // stored.
        sp(spName).edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key reads as "".
     */
    fun getString(key: String, spName: String = DEFAULT_SP_NAME): String =
        sp(spName).getString(key, "") ?: ""

    fun putString(key: String, value: String, spName: String = DEFAULT_SP_NAME) {
        sp(spName).edit().putString(key, value).apply()
    }

    fun putLong(key: String, value: Long, spName: String = DEFAULT_SP_NAME) {
        sp(spName).edit().putLong(key, value).apply()
    }
}
