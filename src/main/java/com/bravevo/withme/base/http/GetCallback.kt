/*
 * Bridges OkHttp's background-thread callback for GET calls to HttpClient.Callback. IO failures
 * become a RequestError, and every received response, whatever its status code, goes to onSuccess.
 */
package com.bravevo.withme.base.http

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class GetCallback(private val callback: HttpClient.Callback, private val call: Call)
    : Callback {


    override fun onFailure(call: Call, ex: IOException) {
        ex.printStackTrace()
        callback.onFailure(HttpClient.RequestError(this.call, ex))
    }

    override fun onResponse(call: Call, response: Response) {
        callback.onSuccess(HttpClient.buildResponse(response, this.call))
    }
}
