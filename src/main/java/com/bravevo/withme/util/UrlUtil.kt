package com.bravevo.withme.util

object UrlUtil {
    /**
     * Trims the url; a protocol-relative "//host/x" gets "http:" in front. Anything else is kept.
     */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.startsWith("//")) "http:$trimmed" else trimmed
    }
}
