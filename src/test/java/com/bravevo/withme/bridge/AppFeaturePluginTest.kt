/*
 * Drives the Flutter channel that MainActivity registers by calling its methods on the activity's
 * binary messenger and checking the reply kind, code or value. It also checks the preferences,
 * UserSession fields and local server state each call leaves behind. start() must run before any
 * call, since the messenger comes from the activity it builds. Login answers and account data are
 * held in static fields of the QQ and share SDK classes, so each test sets what it needs and the
 * @After method clears them again.
 */
package com.bravevo.withme.bridge

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.bravevo.withme.AppContext
import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.MainActivity
import com.bravevo.withme.TestSupport
import com.bravevo.withme.UserSession
import com.bravevo.withme.common.AppConfig
import com.tencent.tauth.Tencent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.plugin.common.BinaryMessenger.Reply
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the Flutter UI on the channel MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
class AppFeaturePluginTest {
    private val channel = "com.bravevo.withme.bridge.fluttersupport.plugin/AppFeaturePlugin"
    private lateinit var activity: MainActivity

    /**
     * The QQ and share answers and the test-account flag are static and outlive a test, so leaving
     * them set would change the next test's logins.
     */
    @After
    fun resetStandIns() {
        Tencent.setLoginAnswer(null)
        Tencent.setUserInfoAnswer(null)
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null)
        UserSession.testAccount = false
    }

    @Test
    fun signInState() {
        start()
        // SAVE_TOKEN without a token argument is refused with code 400.
        assertEquals("400", call("SAVE_TOKEN").code)
        assertEquals(Reply.SUCCESS, call("SAVE_TOKEN", mapOf("token" to "bridge-st")).kind)
        assertEquals("bridge-st", UserSession.token)
        assertEquals("bridge-st", call("GET_TOKEN").value)
        assertEquals(Reply.SUCCESS, call("SET_IS_TEST_ACCOUNT_LOGIN", mapOf("isTestAccountLogin" to true)).kind)
        assertTrue(UserSession.testAccount)
        // Marking a test-account login also stores a fixed nickname in preferences.
        assertEquals("i了i了", prefs().getString("SP_KEY_NICKNAME", ""))
    }

    @Test
    fun characterSavedLetsTheUserInAndComesFromTheServer() {
        TestSupport.server()
        start()
        call("SAVE_TOKEN", mapOf("token" to "bridge-idol"))
        assertEquals(Reply.SUCCESS, call("SAVE_IDOL", mapOf("id" to "7", "nickname" to "小星")).kind)
        // Once a token and a character are saved, a fresh MainActivity forwards straight to the
        // home screen.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(HomePageActivity::class.java.name, shadowOf(next).nextStartedActivity.component?.className)

        // The character name and nickname come back from the server and differ from the saved
        // ones. The query also updates UserSession's nickname and clears the first-use flag set
        // just before.
        UserSession.setFirstUse(true)
        val idol = JSONObject(call("QUERY_SELF_IDOL").value as String)
        assertEquals("星野 小星 小可爱", "${idol["characterName"]} ${idol["callHe"]} ${idol["callMe"]}")
        assertEquals("星野", UserSession.idol.idolNickname)
        assertFalse(UserSession.isFirstUse())
        UserSession.token = ""
        // With the token emptied the query is refused with 401 and the server is not asked for the
        // character.
        assertEquals("401", call("QUERY_SELF_IDOL").code)
    }

    @Test
    fun profileEditReachesTheServer() {
        val server = TestSupport.server()
        start()
        call("SAVE_TOKEN", mapOf("token" to "bridge-edit"))
        assertEquals(Reply.SUCCESS, call("EDIT_USER_INFO", mapOf("avatar" to "https://a/b.png", "nickname" to "新名字")).kind)
        // The server keeps the new nickname and avatar under the token saved before the edit.
        assertEquals("新名字 https://a/b.png", "${server.nickname("bridge-edit")} ${server.avatar("bridge-edit")}")
        // A call with no arguments gets 401; one with empty fields gets 400, so blank values are
        // refused.
        assertEquals("401", call("EDIT_USER_INFO").code)
        assertEquals("400", call("EDIT_USER_INFO", mapOf("avatar" to "", "nickname" to "")).code)
    }

    @Test
    fun qqLoginAndItsActivityResults() {
        start()
        Tencent.setLoginAnswer("""{"ret":0,"openid":"qq-open","access_token":"at","expires_in":"7776000"}""")
        Tencent.setUserInfoAnswer("""{"ret":0,"nickname":"企鹅","gender":"男","figureurl_qq":"https://q/a.png"}""")
        val replies = mutableListOf<JSONObject>()
        // QQ_LOGIN is sent with its own result handler so that every later answer to the same call
        // is kept; call() would return only the first.
        messenger().invokeMethod(channel, "QQ_LOGIN", null, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(JSONObject(result as String)) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        idle()
        // The gender string in the user-info answer comes back as 1 here, and the WeChat test's
        // comes back as 2.
        assertEquals("200 qq-open 企鹅 1 https://q/a.png", account(replies[0]))
        assertEquals("qq-open", prefs().getString("SP_KEY_USER_ID", ""))
        // Only the QQ request codes reach the plugin's listener, which answers the same call
        shadowOf(activity).callOnActivityResult(11101, Activity.RESULT_CANCELED, null)
        shadowOf(activity).callOnActivityResult(10102, Activity.RESULT_OK, null)
        shadowOf(activity).callOnActivityResult(12, Activity.RESULT_OK, null)
        // The first entry is the login reply; 11101 and 10102 each add one more, and request code
        // 12 adds none.
        assertEquals(listOf("200", "401", "200"), replies.map { it["status"] })

        // Cancelled, refused (ret not 0) or without a token: each is answered as a failure.
        for (answer in listOf(null, """{"ret":100030}""", """{"ret":0,"openid":"qq-open","access_token":"","expires_in":"1"}""")) {
            Tencent.setLoginAnswer(answer)
            // The status sits inside the JSON value, so the reply still succeeds at channel level.
            assertEquals("401", JSONObject(call("QQ_LOGIN").value as String)["status"])
        }
    }

    @Test
    fun weChatLogin() {
        start()
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, mapOf("uid" to "wx-1", "name" to "微信用户", "gender" to "女", "iconurl" to "https://w/a.png"))
        assertEquals("200 wx-1 微信用户 2 https://w/a.png", account(JSONObject(call("WEIXIN_LOGIN").value as String)))
        assertEquals("wx-1", prefs().getString("SP_KEY_USER_ID", ""))
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null)
        assertEquals("401", JSONObject(call("WEIXIN_LOGIN").value as String)["status"])
    }

    @Test
    fun localAccounts() {
        start()
        // Stores the account under its name, and GET_ACCOUNT_INFO finds it by account; by uid
        // alone it answers 401.
        assertEquals(true, call("SAVE_ACCOUNT_WITH_UID", mapOf("account" to "amy", "password" to "pw", "uid" to "u-1")).value)
        val saved = JSONObject(call("GET_ACCOUNT_INFO", mapOf("account" to "amy")).value as String)
        assertEquals("amy pw u-1", "${saved["account"]} ${saved["password"]} ${saved["uid"]}")
        assertEquals("401", call("GET_ACCOUNT_INFO", mapOf("uid" to "u-1")).code)
    }

    @Test
    fun gotoMainUidReleaseAndOtherMethods() {
        start()
        // The uid is 32 lowercase hex digits.
        assertTrue((call("GET_UID").value as String).matches(Regex("[0-9a-f]{32}")))
        assertEquals(AppConfig.isRelease(), call("GET_RELEASE_STATUS").value)
        // REPORT_EVENT without a source is answered as not implemented, the same as an unknown
        // method.
        assertEquals(Reply.NOT_IMPLEMENTED, call("REPORT_EVENT", mapOf("action" to "open")).kind)
        assertEquals(Reply.SUCCESS, call("REPORT_EVENT", mapOf("action" to "open", "source" to "home")).kind)
        assertEquals(Reply.NOT_IMPLEMENTED, call("NO_SUCH_METHOD").kind)
        // Sent without waiting for its reply; the test reads only the started activity and the
        // finishing state.
        call("GOTO_MAIN", wait = false)
        assertEquals(HomePageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceTokenWaitsForLoginThenReachesTheServer() {
        val server = TestSupport.server()
        start()
        idle() // the start's push registration is pending: nobody is logged in
        // The device token that push registration stored during start-up.
        val deviceToken = AppContext.app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("device_token", null)
        call("SAVE_TOKEN", mapOf("token" to "bridge-device"))
        call("SAVE_IDOL", mapOf("nickname" to "小星"))
        // Saving the session does not send the device token straight away.
        assertNull(server.deviceToken("bridge-device"))
        // After 2000 ms of looper time the pending registration runs, and the server then holds
        // the same device token for this user.
        TestSupport.advance(2000)
        TestSupport.waitFor { server.deviceToken("bridge-device") == deviceToken }
    }

    /** MainActivity with the agreement stored, so no dialog. */
    private fun start() {
        prefs().edit().putBoolean("SP_KEY_AGREE_PROTOCOL", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun messenger() = activity.flutterEngine.dartExecutor.binaryMessenger

    /**
     * Returns the messenger's Reply. With wait set, TestSupport.waitFor runs the main looper until
     * the reply is done or its 10 s timeout fails the test.
     */
    private fun call(method: String, args: Any? = null, wait: Boolean = true): Reply =
        messenger().invokeMethod(channel, method, args).also { reply ->
            if (wait) TestSupport.waitFor { reply.isDone }
        }

    /**
     * Joins the five account fields into one line, so one assertEquals checks them all.
     */
    private fun account(json: JSONObject) = listOf("status", "uid", "name", "gender", "avatar").joinToString(" ") { "${json[it]}" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun prefs() = AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE)
}
