package com.bravevo.withme.base.http

import okhttp3.aa
import okhttp3.e
import okhttp3.f
import java.io.IOException

internal class PostCallback(private val callback: HttpClient.Callback, private val call: e)
    : f {

    /**
     * Only transport failures reach onFailure; the stack trace is printed before forwarding.
     */
    override fun onFailure(call: e, ex: IOException) {
        ex.printStackTrace()
        callback.onFailure(HttpClient.RequestError(this.call, ex))
    }

    override fun onResponse(call: e, response: aa) {
        callback.onSuccess(HttpClient.buildResponse(response, call))
    }
}
