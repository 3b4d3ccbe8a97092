/*
 * Adds the session token as the Authorization header on each request that passes through it. While
 * the token is empty, requests go through unchanged.
 */
package com.bravevo.withme.base.http

import com.bravevo.withme.UserSession
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal object AuthInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val original = chain.request()

        if (UserSession.token.isEmpty()) {
            return chain.proceed(original)
        }

        // Request customization: add request headers
        val requestBuilder = original.newBuilder()
                .headers(original.headers())
                .header("Authorization", UserSession.token)
                .method(original.method(), original.body())

        // header() replaced any Authorization value already present instead of adding a second
        // one, and the method and body were carried over.
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
