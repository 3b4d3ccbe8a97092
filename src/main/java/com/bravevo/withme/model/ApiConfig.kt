/*
 * Derives the REST base URL and socket port from AppConfig: release builds use other ports, and an
 * empty AppConfig.apiHost falls back to a fixed host per build type.
 */
package com.bravevo.withme.model

import com.bravevo.withme.common.AppConfig

class ApiConfig {
    companion object {
        val baseUrl: String
            get() = if (AppConfig.isRelease()) "http://${baseHost}:38081/idol-api/" else "http://${baseHost}:18081/idol-api/"

        val baseHost: String
            get() = AppConfig.apiHost.ifEmpty { if (AppConfig.isRelease()) "203.0.113.10" else "203.0.113.20" }

        /** Port of the socket server on baseHost. */
        val socketPort: Int
            get() = if (AppConfig.isRelease()) 38090 else 18090
    }
}
