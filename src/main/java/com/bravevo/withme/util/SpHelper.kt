package com.bravevo.withme.util

import android.content.Context
import android.content.SharedPreferences
import com.bravevo.withme.AppContext

/**
 * SharedPreferences access; spName is the preferences file (default [DEFAULT_SP_NAME]).
 * The "2" variants behave exactly like the plain ones; both names are kept for their callers.
 */
object SpHelper {
    const val DEFAULT_SP_NAME = "SP_NAME_DEFAULT"

    private fun sp(spName: String): SharedPreferences =
        AppContext.app.getSharedPreferences(spName, Context.MODE_PRIVATE)

    fun getBoolean(key: String, spName: String = DEFAULT_SP_NAME, defValue: Boolean = false): Boolean =
        sp(spName).getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean, spName: String = DEFAULT_SP_NAME) {
        sp(spName).edit().putBoolean(key, value).apply()
    }

    fun getBoolean2(key: String, spName: String = DEFAULT_SP_NAME, defValue: Boolean = false): Boolean =
        getBoolean(key, spName, defValue)

    fun putBoolean2(key: String, value: Boolean, spName: String = DEFAULT_SP_NAME) {
        putBoolean(key, value, spName)
    }

    /**
     * A missing key reads as "".
     */
    fun getString2(key: String, spName: String = DEFAULT_SP_NAME): String =
        sp(spName).getString(key, "") ?: ""

    fun putString2(key: String, value: String, spName: String = DEFAULT_SP_NAME) {
        sp(spName).edit().putString(key, value).apply()
    }

    fun putLong2(key: String, value: Long, spName: String = DEFAULT_SP_NAME) {
        sp(spName).edit().putLong(key, value).apply()
    }
}
