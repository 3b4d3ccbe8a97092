package com.bravevo.withme.model

import android.app.Activity
import android.os.Looper
import com.bravevo.withme.TestSupport
import com.bravevo.withme.UserSession
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.model.response.QueryCommentResponse
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.model.response.QueryConfigResponse
import com.bravevo.withme.model.response.QuerySelfInfoResponse
import com.bravevo.withme.model.response.SendMessageResponse
import com.bravevo.withme.util.SpHelper
import com.ixrivex.IdolConnectProxy
import com.ixrivex.netty.client.sdk.container.RemoteContainer
import com.ixrivex.netty.client.sdk.support.BaseIdolNettySendFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Date
import java.util.TimeZone

/** The app's HTTP models against the in-process replacement server. */
@RunWith(RobolectricTestRunner::class)
class HttpModelsTest {
    /**
     * Handle on the replacement server, read here only to check what it recorded under each token.
     */
    private val server = TestSupport.server()

    /** One callback's outcome; it must arrive on the main thread. */
    private class Result<T> : ResultCallback<T> {
        // Set by onSuccess; await treats a non-null value as the end of the call, so a success
        // carrying null would not end the wait.
        var value: T? = null
        // Set by onFailure, for example 401 for a missing token or -1 for a call that got no
        // answer, as the failure test shows.
        var code: Int? = null
        override fun onSuccess(result: T) {
            // check throws when called off the main looper, so the value is never recorded and
            // await does not end.
            check(Looper.getMainLooper().isCurrentThread)
            value = result
        }

        override fun onFailure(code: Int, msg: String) {
            check(Looper.getMainLooper().isCurrentThread)
            this.code = code
        }

        // Polls until either field is set; apply returns this Result so callers can chain .value
        // or .code.
        fun await() = apply { TestSupport.waitFor { value != null || code != null } }
    }

    @Test
    fun userModelKeepsProfileAndRemindTimeUnderTheBareToken() {
        TestSupport.login("user-token")
        // The profile is saved and awaited first so that querySelfInfo reads the new nickname
        // back.
        assertNotNull(Result<BaseResponse<*>>().also { UserModel.editUserInfo("a.png", "阿月", it) }.await().value)
        val info = Result<QuerySelfInfoResponse>().also { UserModel.querySelfInfo(it) }.await().value!!.data!!
        assertEquals("阿月", info.userNickname)
        // The test never sends a character name, so this value comes from the server's own data.
        assertEquals("星野", info.character!!.characterName)
        // AuthInterceptor sends the token as it is, so the server filed the avatar under it.
        assertEquals("a.png", server.avatar("user-token"))

        // The remind time goes out in UTC, whatever the device's zone.
        val zone = TimeZone.getDefault()
        // Shanghai is UTC+8, so formatting Date(0) in local time would give 08:00 instead of the
        // midnight asserted below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // updateRemindTime takes no callback; its success shows only as the toast the next
            // wait watches for.
            UserModel.updateRemindTime(Date(0))
        } finally {
            // Restored in finally so that a throw cannot leave later tests in the changed zone.
            TimeZone.setDefault(zone)
        }
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "设置成功" }
        // Date(0) is the epoch, so its UTC ISO form is midnight of 1970-01-01 with zero
        // milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", server.remindTime("user-token"))
        // Logout is checked through the response's isSuccess flag, not just by the arrival of a
        // response.
        assertTrue(Result<BaseResponse<*>>().also { UserModel.logout("SettingActivity", it) }.await().value!!.isSuccess)
    }

    @Test
    fun opinionsPageNewestFirstAfterTheLastId() {
        TestSupport.login("opinion-token")
        // Each submission is awaited before the next, so the server receives them in this order.
        for (text in listOf("一", "二", "三")) {
            assertNotNull(Result<BaseResponse<Void>>().also { OpinionModel.submitOpinion(text, it, "t") }.await().value)
        }
        // Last id 0 asks for the first page; a page size of 2 against 3 stored opinions leaves one
        // for the next page.
        val first = Result<QueryCommentResponse>().also { OpinionModel.queryUserOptions(0, 2, "t", it) }.await().value!!.data!!
        assertEquals(listOf("三", "二"), first.pageList.map { it.opinion })
        // totalCount counts every stored opinion, not only the two on the page.
        assertEquals(3L, first.totalCount)
        // The last row's id is the cursor, so the next page starts after it and holds only the
        // oldest opinion.
        val next = Result<QueryCommentResponse>().also { OpinionModel.queryUserOptions(first.pageList.last().id, 2, "t", it) }
        assertEquals(listOf("一"), next.await().value!!.data!!.pageList.map { it.opinion })
    }

    @Test
    fun chatRequestsAnswerAndPushTheirDialoguesToTheUsersSocket() {
        TestSupport.login("chat-token")
        // Collects the dialogues the server pushes over the socket; the listener is set before
        // connect so that it is in place for the first push.
        val pushed = mutableListOf<QueryConfigData>()
        IdolConnectProxy.setMessageListener(object : IdolConnectProxy.ReceiveMessageListener {
            override fun receiveDialogMessage(queryConfigData: QueryConfigData) {
                pushed.add(queryConfigData)
            }
        })
        IdolConnectProxy.connect()
        // connect does not wait for the channel, so this wait covers the time the connection takes
        // to come up.
        TestSupport.waitFor { RemoteContainer.getInstance().remoteSocket?.isActive == true }
        // The loop may have connected for an earlier user: say ACTIVE again for this one.
        BaseIdolNettySendFactory.getInstance().active()
        // Waits until the server holds this token's socket, because the pushes counted at the end
        // go to it.
        TestSupport.waitFor { server.isConnected("chat-token") }

        // Each of the five requests below should lead to one push, and the final wait counts five.
        val welcome = Result<QueryConfigResponse>().also { ChatRepository.queryConfiguration("NEW_USER_WELCOME_SCENE", "t", it) }
        assertEquals("新用户欢迎", welcome.await().value!!.data!!.dialogueName)
        // The keyword sits beside & and a space; the answer's id shows that the keyword was still
        // matched.
        val keyword = Result<SendMessageResponse>().also { ChatRepository.sendUserMessage("晚安 & 好梦", "t", it) }
        assertEquals(2L, keyword.await().value!!.data!!.id)
        val other = Result<SendMessageResponse>().also { ChatRepository.sendUserMessage("a=b&c d", "t", it) }
        // The echo shows that =, & and the space reached the server unchanged.
        assertEquals("你说的是「a=b&c d」，我记住了", other.await().value!!.data!!.dialogueList[0].dialogueDetailList[0].dialogueContent)
        // sendSceneId has no callback; its effect appears only as one of the pushes.
        ChatRepository.sendSceneId("3", "t")
        val detail = Result<QueryConfigResponse>().also { ChatRepository.querySceneDetail("202", "t", it) }
        val task = detail.await().value!!.data!!.dialogueList[0].userScheduleTask
        // Expects the task five minutes out, with a 30-second tolerance for the time the calls
        // took.
        assertEquals(5 * 60_000.0, (task.scheduleTimeTimestamp - System.currentTimeMillis()).toDouble(), 30_000.0)

        TestSupport.waitFor { pushed.size == 5 }
        // Compared as a set because the pushes can arrive in any order; one dialogue's first
        // detail has id 0.
        assertEquals(setOf(1001L, 2001L, 0L, 3001L, 2003L), pushed.map { it.dialogueList[0].dialogueDetailList[0].id }.toSet())
    }

    @Test
    fun deviceTokenWaitsForLoginIsUploadedOnceAndNotResent() {
        // Starts with no session, so the upload below has no user to go to yet.
        UserSession.clearSession()
        // The start's push registration is handled first, while nobody is logged in.
        TestSupport.advance(0)
        // With nobody logged in, the token is only held as pending.
        DeviceTokenModel.uploadDeviceToken("device-1")
        TestSupport.login("device-token")
        // Now that a session exists, submitPendingToken sends the held token.
        DeviceTokenModel.submitPendingToken()
        // Moves the scheduler clock forward 2 s so that delayed work around the upload can run.
        TestSupport.advance(2000)
        // The token reaches preferences once the upload succeeds; this marks it as sent.
        TestSupport.waitFor { SpHelper.getString("SP_KEY_DEVICE_TOKEN") == "device-1" }
        assertEquals("device-1", server.deviceToken("device-token"))

        TestSupport.login("device-token-2")
        // Same token as the one already stored, so no upload should go out for the second user.
        DeviceTokenModel.uploadDeviceToken("device-1")
        // Gives any upload time to reach the server before the test asserts that none did.
        Result<QuerySelfInfoResponse>().also { UserModel.querySelfInfo(it) }.await()
        assertNull(server.deviceToken("device-token-2"))
    }

    @Test
    fun failuresReachOnFailureAndADestroyedScreensCallsAreCancelled() {
        TestSupport.login("error-token")
        // No token: AuthInterceptor sends no header, the server answers 401, onFailure gets it.
        UserSession.token = ""
        assertEquals(401, Result<QuerySelfInfoResponse>().also { UserModel.querySelfInfo(it) }.await().code)
        UserSession.token = "error-token"
        // Nothing listens there: a server that is down.
        SpHelper.putString("SP_KEY_API_HOST", "127.0.0.254")
        // loadReleaseFlag reloads the host preference, so the new address takes effect only after
        // this call.
        AppConfig.loadReleaseFlag()
        try {
            // A refused connection reaches onFailure with -1 instead of an HTTP status.
            assertEquals(-1, Result<QueryCommentResponse>().also { OpinionModel.queryUserOptions(0, 20, "t", it) }.await().code)
            // Now one that takes the request and never answers (timeout 5 s): only cancelling ends it.
            ServerSocket(URL(ApiConfig.baseUrl).port, 5, InetAddress.getByName("127.0.0.254")).use {
                val screen = Robolectric.buildActivity(Activity::class.java).setup()
                // The tag "Activity" names the screen's class, so destroying that screen cancels
                // this call.
                val destroyed = Result<QueryCommentResponse>().also { OpinionModel.queryUserOptions(0, 20, "Activity", it) }
                // Destroyed once the call is connected and waiting, not while it still connects.
                it.soTimeout = 5000
                it.accept().use { _ ->
                    screen.destroy()
                    // Cancelling must end the call within 2 s, well before the 5 s read timeout
                    // would.
                    TestSupport.waitFor(2000) { destroyed.code == -1 }
                }
            }
            // One that answers 200 with a refusal in its body: the remind time shows no success.
            var served = false
            // Binds the same port, which the use block above has already closed.
            val refusing = HttpServer.create(InetSocketAddress("127.0.0.254", URL(ApiConfig.baseUrl).port), 0)
            refusing.createContext("/") { exchange ->
                val body = """{"code":500,"message":"busy"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                // Set last, so the wait below ends only after the body has been written.
                served = true
            }
            refusing.start()
            try {
                ShadowToast.reset()
                UserModel.updateRemindTime(Date())
                TestSupport.waitFor { served }
                // Gives the client time to parse the answer and post its result, which advance(0)
                // then runs on the main thread.
                Thread.sleep(300)
                TestSupport.advance(0)
                // No toast at all: a code of 500 inside a 200 body must not count as success.
                assertNull(ShadowToast.getTextOfLatestToast())
            } finally {
                refusing.stop(0)
            }
        } finally {
            // Points the app back at the local server for later tests, even if an assertion above
            // failed.
            TestSupport.useLocalHost()
        }
    }
}
