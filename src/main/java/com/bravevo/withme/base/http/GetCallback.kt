package com.bravevo.withme.base.http

import okhttp3.aa
import okhttp3.e
import okhttp3.f
import java.io.IOException

internal class GetCallback(private val callback: HttpClient.Callback, private val call: e)
    : f {


    override fun onFailure(call: e, ex: IOException) {
        ex.printStackTrace()
        callback.onFailure(HttpClient.RequestError(this.call, ex))
    }

    /**
     * Every received response, even 4xx or 5xx, goes to onSuccess; callers must check
     * isSuccessful.
     */
    override fun onResponse(call: e, response: aa) {
        callback.onSuccess(HttpClient.buildResponse(response, this.call))
    }
}
