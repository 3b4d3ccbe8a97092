/*
 * Single shared OkHttp client for JSON writes and GETs. Both request methods enqueue the call
 * asynchronously and return the Call at once, so callers can cancel it. Results reach Callback
 * through PostCallback or GetCallback, which convert the OkHttp response with buildResponse.
 */
package com.bravevo.withme.base.http

import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

object HttpClient {

    interface Callback {
        fun onSuccess(response: HttpResponse)
        fun onFailure(error: RequestError)
    }

    class HttpResponse {
        var call: Call? = null//接收到一个服务端响应(不包括网络请求失败)
        var code = -1
        var body = ""

        /**
         * Only 2xx codes count as success: 204 is successful, while 304 or the default -1 is not.
         */
        val isSuccessful: Boolean
            get() = code in 200..299

        override fun toString(): String {
            return "SimpleResponse(code=$code, body='$body')"
        }

        companion object

    }

    /**
     * Holds the failed call and its IOException, as built by the callback adapters.
     */
    class RequestError(call: Call, exception: Exception) {

        var exception: Exception = Exception()
            private set
        var call: Call? = null
            private set

        init {
            this.call = call
            this.exception = exception
        }
    }

    private val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")
    private val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS)
        builder.readTimeout(5000, TimeUnit.MILLISECONDS)
        // Application interceptors run in the order they are added, so this logger records each
        // request before AuthInterceptor adds the Authorization header. BODY level also logs full
        // request and response bodies.
        val loggerInterceptor = HttpLoggingInterceptor(HttpLogger).apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }
        builder.addInterceptor(loggerInterceptor)
        builder.addInterceptor(AuthInterceptor)
        client = builder.build()
    }

    /**
     * A method of 1 is POST, 2 is PUT and 3 is PATCH. Any other value attaches no body, so the
     * builder's default GET is sent and json is dropped.
     */
    fun postJson(json: String, url: String, callback: Callback, method: Int = 1): Call {
        val httpReq = Request.Builder()
            .url(url)
        if (method == 1) {
            httpReq.post(RequestBody.create(JSON_TYPE, json))
        } else if (method == 2) {
            httpReq.put(RequestBody.create(JSON_TYPE, json))
        } else if (method == 3) {
            httpReq.patch(RequestBody.create(JSON_TYPE, json))
        }
        val req = httpReq.build()
        val call = client.newCall(req)
        call.enqueue(PostCallback(callback, call))
        return call
    }

    fun get(url: String, callback: Callback): Call {
        val req = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(req)
        call.enqueue(GetCallback(callback, call))
        return call
    }

    internal fun buildResponse(response: Response, call: Call): HttpResponse {
        val res = HttpResponse()
        res.code = response.code()
        // string() reads the whole body into memory and closes it; a null body gives an empty
        // string.
        res.body = response.body()?.string() ?: ""
        res.call = call
        return res
    }

}
