package com.bravevo.withme.base.http

import okhttp3.aa
import okhttp3.e
import okhttp3.u
import okhttp3.v
import okhttp3.y
import okhttp3.z
import java.util.concurrent.TimeUnit

object HttpClient {

    interface Callback {
        fun onSuccess(response: HttpResponse)
        fun onFailure(error: RequestError)
    }

    class HttpResponse {
        var call: e? = null//接收到一个服务端响应(不包括网络请求失败)
        var code = -1
        var body = ""

        /**
         * A code left at its initial -1 counts as unsuccessful.
         */
        val isSuccessful: Boolean
            get() = code in 200..299

        override fun toString(): String {
            return "SimpleResponse(code=$code, body='$body')"
        }

        companion object

    }

    class RequestError(call: e, exception: Exception) {

        var exception: Exception = Exception()
            private set
        var call: e? = null
            private set

        init {
            this.call = call
            this.exception = exception
        }
    }

    private val JSON_TYPE = u.b("application/json; charset=utf-8")
    private val client: v

    init {
        val builder = v.a()
        // All three limits share the same 5000 ms value.
        builder.a(5000, TimeUnit.MILLISECONDS)
        builder.c(5000, TimeUnit.MILLISECONDS)
        builder.b(5000, TimeUnit.MILLISECONDS)
        val loggerInterceptor = okhttp3.a.a(HttpLogger).apply {
            a(okhttp3.a.a.a.BODY)
        }
        builder.a(loggerInterceptor)
        builder.a(AuthInterceptor)
        client = builder.a()
    }

    /**
     * Method values 1, 2 and 3 each attach the JSON body differently; any other value builds the
     * request with no body. The returned call lets the caller keep hold of the request.
     */
    fun postJson(json: String, url: String, callback: Callback, method: Int = 1): e {
        val httpReq = y.a()
            .a(url)
        if (method == 1) {
            httpReq.a(z.create(JSON_TYPE, json))
        } else if (method == 2) {
            httpReq.c(z.create(JSON_TYPE, json))
        } else if (method == 3) {
            httpReq.d(z.create(JSON_TYPE, json))
        }
        val req = httpReq.d()
        val call = client.a(req)
        call.a(PostCallback(callback, call))
        return call
    }

    fun get(url: String, callback: Callback): e {
        val req = y.a()
            .a(url)
            .a()
            .d()
        val call = client.a(req)
        call.a(GetCallback(callback, call))
        return call
    }

    internal fun buildResponse(response: aa, call: e): HttpResponse {
        val res = HttpResponse()
        res.code = response.b()
        // A missing body becomes an empty string, so body is never null.
        res.body = response.g()?.string() ?: ""
        res.call = call
        return res
    }

}
