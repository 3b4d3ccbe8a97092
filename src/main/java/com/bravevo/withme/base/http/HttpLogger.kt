package com.bravevo.withme.base.http

import android.util.Log

internal object HttpLogger: okhttp3.a.a.b {
    /**
     * Every message goes to Logcat at info level under the tag okhttp, unfiltered.
     */
    override fun a(message: String) {
        Log.i("okhttp", message)
    }

}
