/*
 * Forwards each line from OkHttp's logging interceptor to Logcat at info level under the tag
 * okhttp.
 */
package com.bravevo.withme.base.http

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

internal object HttpLogger: HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.i("okhttp", message)
    }

}
