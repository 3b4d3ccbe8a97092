/*
 * The same bridge for the POST, PUT and PATCH calls from postJson. IO failures are wrapped in a
 * RequestError, and any received response, error statuses included, reaches onSuccess on OkHttp's
 * worker thread.
 */
package com.bravevo.withme.base.http

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class PostCallback(private val callback: HttpClient.Callback, private val call: Call)
    : Callback {

    override fun onFailure(call: Call, ex: IOException) {
        ex.printStackTrace()
        callback.onFailure(HttpClient.RequestError(this.call, ex))
    }

    override fun onResponse(call: Call, response: Response) {
        callback.onSuccess(HttpClient.buildResponse(response, call))
    }
}
