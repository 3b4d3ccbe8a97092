package com.bravevo.withme.util

import android.util.Log

/**
 * App log under one tag. log, d and debug write at debug level; info and warn at their own.
 */
object Logger {
    private const val TAG = "withme"

    fun log(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    fun d(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    fun debug(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    fun info(msg: Any?) {
        Log.i(TAG, msg.toString())
    }

    fun warn(msg: Any?) {
        Log.w(TAG, msg.toString())
    }
}
