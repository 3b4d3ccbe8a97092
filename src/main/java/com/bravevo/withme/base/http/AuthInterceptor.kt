package com.bravevo.withme.base.http

import com.bravevo.withme.UserSession
import okhttp3.aa
import okhttp3.t
import okhttp3.y

internal object AuthInterceptor: t {
    override fun intercept(chain: t.a): aa {

        val original = chain.a()

        // With an empty token the request passes on unchanged, so no Authorization header is sent.
        if (UserSession.instance.token.isEmpty()) {
            return chain.a(original)
        }

        // Request customization: add request headers
        val requestBuilder = original.e()
                .a(original.c())
                .a("Authorization", UserSession.instance.token)
                .a(original.b(), original.d())

        // The header carries the token exactly as stored, with no scheme prefix.
        val request = requestBuilder.d()
        return chain.a(request)
    }
}
