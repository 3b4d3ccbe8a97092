/*
 * Connects Flutter to native Android features: login tokens, user and idol profiles, saved
 * accounts, WeChat and QQ login, and switching to the home screen. Flutter calls arrive on the
 * fluttersupport channel, and onMethodCall picks a branch by method name. Most branches read a Map
 * argument, update UserSession or SpHelper preferences or call a model, and then answer once
 * through the Result. QQ login runs in steps: startQqLogin stores the caller's callback in
 * loginCallback, the Tencent SDK reports to qqLoginListener, and that listener sets the token,
 * fetches the profile and calls loginCallback with 200 or 401. The activity and tencent fields are
 * set only by register, so both login branches need register to have run first.
 */
package com.bravevo.withme.bridge

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.bravevo.withme.AppContext
import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.UserSession
import com.bravevo.withme.WithmeApplication
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.login.ThirdLoginHelper
import com.bravevo.withme.login.ThirdLoginInfo
import com.bravevo.withme.model.ResultCallback
import com.bravevo.withme.model.DeviceTokenModel
import com.bravevo.withme.model.UserModel
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.model.response.QuerySelfInfoResponse
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.SpHelper
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class AppFeaturePlugin: FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Holds at most one shared plugin; register replaces it, and getOrCreateInstance creates one
     * lazily.
     */
    companion object {

        private var instance: AppFeaturePlugin? = null

        /**
         * Builds a fresh plugin, creates both channels on the given messenger, and stores the
         * activity and Tencent client used by the login branches.
         */
        @JvmStatic
        fun register(binaryMessenger: BinaryMessenger, activity: Activity, tencent: Tencent) {
            instance = AppFeaturePlugin().also {
                it.registerChannels(binaryMessenger)
                it.activity = activity
                it.tencent = tencent
            }
        }

        /**
         * An instance created here has no channels, activity or Tencent client until it is
         * attached to an engine or replaced by register, so its login branches start nothing.
         */
        fun getOrCreateInstance(): AppFeaturePlugin {
            return instance ?: AppFeaturePlugin().apply {
                instance = this
            }
        }
    }

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine.
     */
    private var appContext: Context? = null
    /**
     * The channel Flutter calls into; its handler is this plugin's onMethodCall.
     */
    private var fluttersupportChannel: MethodChannel? = null
    /**
     * Created only by registerChannels and given no handler, so calls that arrive on it do not
     * reach onMethodCall.
     */
    private var nativesupportChannel: MethodChannel? = null

    private var activity: Activity? = null

    private var tencent: Tencent? = null
    /**
     * Replaced by each startQqLogin call, so only the most recent QQ login request receives
     * results; the no-op default swallows listener events that come before any login.
     */
    private var loginCallback: (Int, ThirdLoginInfo) -> Unit = { _, _ -> }

    /**
     * Kept in a field so the nested profile listener can fill uid after the outer callback has
     * returned.
     */
    private var openId: String = ""

    // Handles the QQ login result and then fetches the user's QQ profile
    val qqLoginListener = object: IUiListener {
        override fun onComplete(o: Any?) {
            // A null result reports 401; because null is not a JSONObject, the block below is
            // skipped, so the callback fires only once.
            if (o == null) {
                Logger.log("qq登录返回为null，出错")
                loginCallback.invoke(401, ThirdLoginInfo())
            }
            if (o is JSONObject) {
                Logger.log("qq登录返回结果：ret=${o.optInt("ret")}")
                try {
                    // A ret of 0 counts as success; any other value reports 401.
                    if (o.optInt("ret") == 0) {
                        val openid = o.optString("openid")
                        val accessToken = o.optString("access_token")
                        val expiresIn = o.optString("expires_in")
                        openId = openid

                        // optString returns an empty string for missing keys, so a response
                        // lacking any of the three fields takes the 401 branch.
                        if (!TextUtils.isEmpty(accessToken)
                            && !TextUtils.isEmpty(expiresIn)
                            && !TextUtils.isEmpty(openid)
                        ) {
                            // The token and openid are set on the client before UserInfo is built,
                            // so the profile request uses this session's qqToken.
                            tencent?.setAccessToken(accessToken, expiresIn)
                            tencent?.setOpenId(openid)

                            UserInfo(activity, tencent?.qqToken)
                                .getUserInfo(object: IUiListener {
                                    override fun onComplete(o: Any?) {
                                        try {
                                            if (o is JSONObject) {
                                                Logger.log("获取到用户信息：$o")
                                                val thirdLoginInfo = ThirdLoginInfo().apply {
                                                    this.avatar = o.optString("figureurl_qq")
                                                    val sex = o.optString("gender")
                                                    // Maps the gender text to a number: "男" (male) gives
                                                    // 1, "女" (female) gives 2, and anything else,
                                                    // including a missing field read as "", gives 0.
                                                    this.sex = when(sex) {
                                                        "男" -> 1
                                                        "女" -> 2
                                                        else -> 0
                                                    }
                                                    this.nickname = o.optString("nickname")
                                                    // The uid comes from the openid saved by the login
                                                    // step, not from the profile response.
                                                    this.uid = openId
                                                }

                                                loginCallback.invoke(200, thirdLoginInfo)
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }

                                    override fun onCancel() {
                                        Logger.log("getUserInfo onCancel")
                                        loginCallback.invoke(401, ThirdLoginInfo())
                                    }

                                    override fun onError(error: UiError?) {
                                        Logger.log("getUserInfo onError:$error")
                                        loginCallback.invoke(401, ThirdLoginInfo())
                                    }
                                })

                        } else {
                            loginCallback.invoke(401, ThirdLoginInfo())
                        }
                    } else {
                        loginCallback.invoke(401, ThirdLoginInfo())
                    }
                } catch (e: Exception) {
                }
            }

        }

        override fun onCancel() {
            Logger.log("qqLogin onCancel")
            loginCallback.invoke(401, ThirdLoginInfo())
        }

        override fun onError(error: UiError?) {
            Logger.log("qqLogin onError:$error")
            loginCallback.invoke(401, ThirdLoginInfo())
        }

    }

    /**
     * Only the fluttersupport channel gets a handler here; nativesupport is created without one.
     */
    fun registerChannels(binaryMessenger: BinaryMessenger) {
        fluttersupportChannel =
            MethodChannel(
                binaryMessenger,
                "com.bravevo.withme.bridge.fluttersupport.plugin/AppFeaturePlugin"
            ).apply {
                this.setMethodCallHandler(this@AppFeaturePlugin)
            }
        nativesupportChannel = MethodChannel(
            binaryMessenger,
            "com.bravevo.withme.bridge.nativesupport.plugin/AppFeaturePlugin"
        )
    }

    /**
     * When the plugin is added to an engine, this rebuilds the fluttersupport channel on that
     * engine's messenger and overwrites any channel stored by registerChannels; nativesupport is
     * not created on this path.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.log("onAttachedToEngine")
        appContext = binding.applicationContext
        fluttersupportChannel = MethodChannel(
            binding.binaryMessenger,
            "com.bravevo.withme.bridge.fluttersupport.plugin/AppFeaturePlugin"
        ).apply {
            this.setMethodCallHandler(this@AppFeaturePlugin)
        }
    }

    /**
     * Removing the handler stops Flutter calls from reaching this plugin; the nativesupport
     * channel is left as it was.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.log("onDetachedFromEngine")
        appContext = null
        fluttersupportChannel?.setMethodCallHandler(null)
        fluttersupportChannel = null
    }

    /**
     * Each branch answers through result; method names not listed here get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "SET_IS_TEST_ACCOUNT_LOGIN" -> {
                // The work and the reply both run inside the block posted to the main thread.
                MainThreadDispatcher.postFunction {
                    val callParam = call.arguments as? Map<*, *>
                    callParam?.let { map ->
                        val isTestAccountLogin = map["isTestAccountLogin"] as? Boolean
                        isTestAccountLogin?.apply {
                            // The flag is stored even when false, but the session profile is
                            // overwritten only when it is true.
                            UserSession.testAccount = this
                            Logger.log("是否是测试账号登录：${if (this) "是" else "否"}")
                            // The test account signs in with a fixed profile
                            if (this) {
                                UserSession.userId = "a13fazweddd3dda3fd"
                                UserSession.avatar =
                                    "https://cdn.example/test-avatar.jpg"
                                UserSession.nickname = "i了i了"
                                UserSession.saveUserInfo()
                            }
                        }
                    }
                    result.success(null)
                }
            }
            "SAVE_TOKEN" -> {
                // The token is kept in memory and also written to the SP_NAME_USER_INFO
                // preferences, which GET_TOKEN reads back later.
                val callParam = call.arguments as? Map<*, *>
                val token = callParam?.let {
                    it["token"] as? String
                }
                token?.let {
                    Logger.log("token received")
                    UserSession.token = it
                    SpHelper.putString("SP_KEY_LOGIN_TOKEN", it, "SP_NAME_USER_INFO")
                    Logger.log("save token success")
                }
                // Runs whether or not a token arrived; the reply then reports success or error 400
                // depending on the token.
                DeviceTokenModel.submitPendingToken()
                if (token != null) {
                    result.success(null)
                } else {
                    result.error("400", "token can not be null!", "token can not be null!")
                }
            }
            "EDIT_USER_INFO" -> {
                MainThreadDispatcher.postFunction {
                    val callParam = call.arguments as? Map<*, *>
                    callParam?.let { map ->
                        val avatar = map["avatar"] as? String
                        val nickname = map["nickname"] as? String
                        // Both fields are needed to call editUserInfo; a missing field gives 401,
                        // and the elvis below also gives 401 when the argument is not a Map.
                        if (avatar != null && nickname != null) {
                            UserModel.editUserInfo(avatar, nickname, object : ResultCallback<BaseResponse<*>> {
                                override fun onSuccess(data: BaseResponse<*>) {
                                    result.success(null)
                                }

                                override fun onFailure(errorCode: Int, content: String) {
                                    result.error(errorCode.toString(), null, null)
                                }
                            })
                        } else {
                            result.error("401", null, null)
                        }
                    } ?: result.error("401", null, null)
                }
            }
            "SAVE_IDOL" -> {
                MainThreadDispatcher.postFunction {
                    val callParam = call.arguments as? Map<*, *>
                    callParam?.let {
                        val id = it["id"] as? String
                        val name = it["nickname"] as? String
                        val avatar = it["avatar"] as? String
                        val category = it["category"] as? String
                        val introduction = it["introduce"] as? String
                        val callHe = it["callHe"] as? String
                        val callMe = it["callMe"] as? String

                        // Maps Flutter keys to stored keys: "nickname" becomes characterName and
                        // "introduce" becomes characterIntroduction. Missing values become "",
                        // except id, which becomes "-1". For example, {nickname: "A"} is stored
                        // with id "-1", characterName "A" and every other field "".
                        val idolMap = mutableMapOf<String, Any>()
                        idolMap["characterAvatar"] = avatar ?: ""
                        idolMap["characterCategory"] = category ?: ""
                        idolMap["characterIntroduction"] = introduction ?: ""
                        idolMap["characterName"] = name ?: ""
                        idolMap["id"] = id ?: "-1"
                        idolMap["callHe"] = callHe ?: ""
                        idolMap["callMe"] = callMe ?: ""

                        // The same JSON string is written to preferences and passed to
                        // parseIdolJson, so the stored copy and the session copy match.
                        val idolJson = JSONObject(idolMap).toString()
                        Logger.log("saved idolInfo:$idolJson")
                        SpHelper.putString("SP_KEY_USER_IDOL", idolJson, "SP_NAME_USER_INFO")
                        UserSession.parseIdolJson(idolJson)
                        result.success(null)
                    }
                }
            }
            "WEIXIN_LOGIN" -> {
                // The reply is a JSON string whose status is 200 or another code given as text;
                // for example, a failed login returns {"status":"401"}. Only on 200 are the uid,
                // name, gender and avatar added and the profile saved to UserSession.
                activity?.let { activity ->
                    ThirdLoginHelper.instance.login(activity) { status, thirdLoginInfo ->
                        Logger.log("status: $status $thirdLoginInfo")

                        val jsonMap = mutableMapOf<String, Any>()

                        jsonMap["status"] = status.toString()

                        if (status == 200) {
                            jsonMap["uid"] = thirdLoginInfo.uid
                            jsonMap["name"] = thirdLoginInfo.nickname
                            jsonMap["gender"] = thirdLoginInfo.sex.toString()
                            jsonMap["avatar"] = thirdLoginInfo.avatar
                            UserSession.userId = thirdLoginInfo.uid
                            UserSession.nickname = thirdLoginInfo.nickname
                            UserSession.avatar = thirdLoginInfo.avatar
                            UserSession.saveUserInfo()
                        }
                        val jsonObject = JSONObject(jsonMap)
                        result.success(jsonObject.toString())
                    }
                }
            }
            "QUERY_SELF_IDOL" -> {
                // Picks a reply from the server profile. With no data, the reply is null. With no
                // character, or with a character whose name is the empty string, first use is set
                // to true and the reply is null. Otherwise the idol is saved, first use is set to
                // false, and the idol JSON is returned; a null name takes this path and is stored
                // as "".
                UserModel.querySelfInfo(object : ResultCallback<QuerySelfInfoResponse> {
                    override fun onSuccess(data: QuerySelfInfoResponse) {
                        data.data?.let {
                            if (it.character != null) {
                                val name = it.character?.characterName
                                if (it.character != null && name != null && name.isEmpty()) {
                                    UserSession.setFirstUse(true)
                                    result.success(null)
                                } else {
                                    val idolMap = mutableMapOf<String, Any>()
                                    val idol = it.character
                                    if (idol != null) {
                                        idolMap["characterAvatar"] = idol.characterAvatar ?: ""
                                        idolMap["characterCategory"] = idol.characterCategory ?: ""
                                        idolMap["characterIntroduction"] =
                                            idol.characterIntroduction ?: ""
                                        idolMap["characterName"] = idol.characterName ?: ""
                                        // The callHe and callMe values come from the response's
                                        // charactersNickname and userNickname, not from the
                                        // character object.
                                        idolMap["id"] = idol.id.toString()
                                        idolMap["callHe"] = data.data?.charactersNickname ?: ""
                                        idolMap["callMe"] = data.data?.userNickname ?: ""

                                        val idolJson = JSONObject(idolMap).toString()
                                        Logger.log("saved idol info:$idolJson")
                                        SpHelper.putString("SP_KEY_USER_IDOL", idolJson, "SP_NAME_USER_INFO")
                                        UserSession.parseIdolJson(idolJson)
                                        UserSession.setFirstUse(false)
                                        result.success(idolJson)
                                    } else {
                                        result.success(null)
                                        UserSession.setFirstUse(true)
                                    }
                                }

                            } else {
                                UserSession.setFirstUse(true)
                                result.success(null)
                            }
                        } ?: result.success(null)
                    }

                    override fun onFailure(errorCode: Int, content: String) {
                        // The numeric failure code is sent to Flutter as a string.
                        result.error(errorCode.toString(), "request failed", "")
                    }
                })
            }
            "GET_RELEASE_STATUS" -> {
                result.success(AppConfig.isRelease())
            }
            "REPORT_EVENT" -> {
                // A call with a missing parameter is not implemented; a complete event succeeds
                val callParam = call.arguments as? Map<*, *>
                // Both action and source must be strings, or the call gets notImplemented; beyond
                // this check, neither value is used here.
                callParam?.let { map ->
                    val action = map["action"] as? String
                    if (action == null) {
                        result.notImplemented()
                    } else {
                        val source = map["source"] as? String
                        if (source == null) {
                            result.notImplemented()
                        } else {
                            result.success(null)
                        }
                    }
                } ?: result.notImplemented()
            }
            "GOTO_MAIN" -> {
                // Starts the home screen from the application's top activity and finishes that
                // activity; if there is no top activity, the call still succeeds without
                // navigating.
                val activity = (AppContext.app as? WithmeApplication)?.getTopActivity()
                activity?.apply {
                    startActivity<HomePageActivity>()
                    finish()
                }
                result.success(null)
            }
            "GET_TOKEN" -> {
                // Reads the same key and preference file that SAVE_TOKEN writes.
                result.success(SpHelper.getString("SP_KEY_LOGIN_TOKEN", "SP_NAME_USER_INFO"))
            }
            "GET_UID" -> {
                // A random UUID with its four dashes removed leaves 32 hex characters. A new value
                // is made on every call and is not stored.
                val uuid = UUID.randomUUID().toString()
                val uid = uuid.replace("-", "")
                Logger.log("uuid=$uid")
                result.success(uid)
            }
            "GET_ACCOUNT_INFO" -> {
                // Looks up the JSON saved by SAVE_ACCOUNT_WITH_UID, which uses the account name as
                // its key in SP_NAME_ACCOUNT_INFO.
                val callParam = call.arguments as? Map<*, *>
                callParam?.let {
                    val account = it["account"] as? String
                    account?.let { acc->
                        result.success(SpHelper.getString(acc, "SP_NAME_ACCOUNT_INFO"))
                    } ?: result.error("401", "", "")

                }
            }
            "QQ_LOGIN" -> {
                // Builds the same reply shape and saves the profile the same way as WEIXIN_LOGIN,
                // but goes through the Tencent QQ flow via startQqLogin.
                activity?.let { activity->
                    startQqLogin { status, thirdLoginInfo ->

                        val jsonMap = mutableMapOf<String, Any>()

                        jsonMap["status"] = status.toString()

                        if (status == 200) {
                            jsonMap["uid"] = thirdLoginInfo.uid
                            jsonMap["name"] = thirdLoginInfo.nickname
                            jsonMap["gender"] = thirdLoginInfo.sex.toString()
                            jsonMap["avatar"] = thirdLoginInfo.avatar
                            UserSession.userId = thirdLoginInfo.uid
                            UserSession.nickname = thirdLoginInfo.nickname
                            UserSession.avatar = thirdLoginInfo.avatar
                            UserSession.saveUserInfo()
                        }

                        val jsonObject = JSONObject(jsonMap)

                        result.success(jsonObject.toString())
                    }
                }
            }
            "SAVE_ACCOUNT_WITH_UID" -> {
                // All three fields are required, otherwise the reply is 401. The JSON is stored
                // under the account name, so saving the same account again overwrites the earlier
                // entry.
                val callParam = call.arguments as? Map<*, *>
                callParam?.let {
                    val account = it["account"] as? String
                    val password = it["password"] as? String
                    val uid = it["uid"] as? String
                    if (account != null && password != null && uid != null) {
                        val accountJson = JSONObject().apply {
                            put("account", account)
                            put("password", password)
                            put("uid", uid)
                        }.toString()
                        SpHelper.putString(account, accountJson, "SP_NAME_ACCOUNT_INFO")
                        result.success(true)
                    } else {
                        result.error("401", "", "")
                    }
                } ?: result.error("401", "", "")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The callback is stored before login starts, so qqLoginListener reports to it. If there is no
     * activity, no login starts and the callback is never called.
     */
    private fun startQqLogin(callback: (Int, ThirdLoginInfo) -> Unit) {
        loginCallback = callback

        activity?.let {
            tencent?.login(it, "all", qqLoginListener)
        }
    }

    /**
     * The activity callbacks are empty; the activity used here comes only from register.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }

}
