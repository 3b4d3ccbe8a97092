package com.bravevo.withme

import android.content.Context
import android.os.Looper
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.stubserver.StubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Points the app at this machine, starts the replacement server once, signs a user in. */
object TestSupport {
    const val IDOL_JSON =
        """{"id":7,"characterName":"小星","characterAvatar":"","callMe":"小可爱","callHe":"小星"}"""

    private var server: StubServer? = null

    /** The setting that points ApiConfig at this machine, read as the app reads it at start. */
    fun useLocalHost() {
        AppContext.app.getSharedPreferences("SP_NAME_DEFAULT", Context.MODE_PRIVATE).edit()
            .putString("SP_KEY_API_HOST", StubServer.HOST).commit()
        AppConfig.loadReleaseFlag()
    }

    fun server(): StubServer {
        useLocalHost()
        return server ?: StubServer.start(AppConfig.isRelease()).also { server = it }
    }

    /** Stores a session as SAVE_TOKEN and SAVE_IDOL do, and reloads it. */
    fun login(token: String, agreed: Boolean = true) {
        AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE).edit()
            .putString("SP_KEY_LOGIN_TOKEN", token)
            .putString("SP_KEY_USER_ID", "u-$token")
            .putString("SP_KEY_USER_IDOL", IDOL_JSON)
            .putBoolean("SP_KEY_AGREE_PROTOCOL", agreed).commit()
        UserSession.loadSession()
    }

    /** Runs the main looper until [done] holds, letting background threads (HTTP, socket) answer. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
}
