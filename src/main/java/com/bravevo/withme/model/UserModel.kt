/*
 * Sends the signed-in user's account requests (logout, profile edit, profile query and reminder
 * time) and builds sender details for chat replies from UserSession. Each request method joins a
 * path onto ApiConfig.baseUrl and starts the request through HttpClient with a matching Callback.
 * Every request method except updateRemindTime then passes the returned call to addCall. The
 * callbacks release the call with cancelCall, parse the body, and pass either the parsed result or
 * an error code to the caller's ResultCallback on the main thread. buildUserInfo makes no request
 * and only reads the session.
 */
package com.bravevo.withme.model

import android.widget.Toast
import com.bravevo.withme.AppContext
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.http.HttpClient
import com.bravevo.withme.base.http.HttpClient.Callback
import com.bravevo.withme.base.http.HttpClient.HttpResponse
import com.bravevo.withme.base.http.HttpClient.RequestError
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.model.chat.ReplyConfig
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.model.response.QuerySelfInfoResponse
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.TimeFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

object UserModel : BaseModel() {

    /**
     * Every outcome calls cancelCall before dispatching. Results go through runOnMainThread, so
     * callers get them on the main thread.
     */
    class LogoutCallback(private val callback: ResultCallback<BaseResponse<*>>) : Callback {
        override fun onSuccess(response: HttpResponse) {
            cancelCall(response.call)

            // Two kinds of failure share onFailure. A response that is not successful reports its
            // HTTP code, and a successful one whose parsed body is not a success reports the
            // body's own code.
            if (response.isSuccessful) {
                val res = parseResponse(response.body, BaseResponse::class.java)
                runOnMainThread {
                    if (res.isSuccess) {
                        callback.onSuccess(res)
                    } else {
                        callback.onFailure(res.code)
                    }
                }

            } else {
                runOnMainThread {
                    callback.onFailure(response.code)
                }
            }
        }

        override fun onFailure(e: RequestError) {
            cancelCall(e.call)
            runOnMainThread {
                // A transport error carries no response, so toErrorCode turns the exception into a
                // code before it reaches the caller.
                callback.onFailure(toErrorCode(e.exception))
            }
        }
    }

    /*
     * 执行退出登录请求
     * */
    fun logout(tag: String, callback: ResultCallback<BaseResponse<*>>) {
        // The path has no leading slash, so this relies on baseUrl ending with one.
        val url = ApiConfig.baseUrl + "api/register/auth/logout"
        val call = HttpClient.postJson(
            "{}",
            url,
            LogoutCallback(callback)
        )
        // The call is registered under the caller's tag, while editUserInfo and querySelfInfo
        // register theirs under an empty tag.
        addCall(call, tag)
    }

    /**
     * This callback follows the same flow as LogoutCallback: it releases the call first, then
     * reports the parsed result or an error code on the main thread.
     */
    class EditUserInfoCallback(private val callback: ResultCallback<BaseResponse<*>>) : Callback {
        override fun onSuccess(response: HttpResponse) {
            cancelCall(response.call)

            if (response.isSuccessful) {
                val res = parseResponse(response.body, BaseResponse::class.java)
                runOnMainThread {
                    if (res.isSuccess) {
                        callback.onSuccess(res)
                    } else {
                        callback.onFailure(res.code)
                    }
                }

            } else {
                runOnMainThread {
                    callback.onFailure(response.code)
                }
            }
        }

        override fun onFailure(e: RequestError) {
            cancelCall(e.call)
            runOnMainThread {
                callback.onFailure(toErrorCode(e.exception))
            }
        }
    }
    /*
    * 编辑个人信息, 只支持修改头像和昵称
    * */
    fun editUserInfo(
        avatar: String,
        nickname: String,
        callback: ResultCallback<BaseResponse<*>>
    ) {
        val url = ApiConfig.baseUrl + "api/daemon/userdeamon/editUserInfo"
        val param = JSONObject().apply {
            put("userAvatar", avatar)
            put("userNickname", nickname)
        }
        val jsonParam = param.toString()
        val call = HttpClient.postJson(
            jsonParam,
            url,
            EditUserInfoCallback(callback),
            3
        )
        addCall(call, "")
    }

    /**
     * The body is parsed into QuerySelfInfoResponse rather than BaseResponse, so on success the
     * caller gets the typed response. Failures follow the same two-code rule as LogoutCallback.
     */
    class QuerySelfInfoCallback(
        val callback: ResultCallback<QuerySelfInfoResponse>
    ) : Callback {
        override fun onSuccess(response: HttpResponse) {
            cancelCall(response.call)

            if (response.isSuccessful) {
                val res = parseResponse(response.body, QuerySelfInfoResponse::class.java)
                runOnMainThread {
                    if (res.isSuccess) {
                        callback.onSuccess(res)
                    } else {
                        callback.onFailure(res.code)
                    }
                }

            } else {
                runOnMainThread {
                    callback.onFailure(response.code)
                }
            }
        }

        override fun onFailure(e: RequestError) {
            cancelCall(e.call)
            runOnMainThread {
                callback.onFailure(toErrorCode(e.exception))
            }
        }
    }

    /*
     * 查询当前用户信息
     * */
    fun querySelfInfo(callback: ResultCallback<QuerySelfInfoResponse>) {
        val url = ApiConfig.baseUrl + "api/daemon/userdeamon/queryUserInfo"
        val call = HttpClient.get(
            url,
            QuerySelfInfoCallback(callback)
        )
        addCall(call, "")
    }
    /**
     * The id is matched first against the session user, then against the session idol, and that
     * party's id, nickname and avatar are copied. If both session ids are equal, the user branch
     * wins. Any other id yields a ReplyConfig with its default empty fields, so the caller gets no
     * null and no sign that the id matched nobody.
     */
    fun buildUserInfo(userId: String): ReplyConfig {
        return if (userId == UserSession.userId) {
            ReplyConfig().apply {
                this.userId = UserSession.userId
                this.nickname = UserSession.nickname
                this.avatar = UserSession.avatar
            }

        } else if (userId == UserSession.idol.idolId) {
            ReplyConfig().apply {
                this.userId = UserSession.idol.idolId
                this.nickname = UserSession.idol.idolNickname
                this.avatar = UserSession.idol.idolAvatar
            }
        } else {
            ReplyConfig()
        }
    }
    /**
     * Only a successful reply, by HTTP status and by the body's code, has a visible effect. HTTP
     * errors, rejections and transport failures end silently, and no result reaches a caller.
     */
    class EditRemindCallback: Callback {

        override fun onSuccess(response: HttpResponse) {
            cancelCall(response.call)

            // The && short-circuits, so the body is parsed only when the HTTP response is
            // successful.
            if (response.isSuccessful && parseResponse(response.body, BaseResponse::class.java).isSuccess) {
                // Toasts are shown on the main thread, so the message is posted through
                // MainThreadDispatcher.
                MainThreadDispatcher.postFunction {
                    Toast.makeText(AppContext.app, "设置成功", Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onFailure(e: RequestError) {
            cancelCall(e.call)
        }
    }
    /**
     * The time is shifted with TimeFormatter.toLocalTime, then the same instant is formatted twice
     * with one pattern. Because the pattern writes Z as a literal, the first string is the wall
     * time in the default zone still ending in Z, and it is only logged. After the zone is set to
     * UTC, the second string is UTC time, and that string is sent. For example, an instant reading
     * 09:00 in a UTC+8 zone gives T09:00:00.000Z, then T01:00:00.000Z.
     */
    fun updateRemindTime(time: Date) {

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = TimeFormatter.toLocalTime(time)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val localDateTime = format.format(calendar.time)
        Logger.log(localDateTime)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val utcTime = format.format(calendar.time)
        Logger.log(utcTime)
        val url = ApiConfig.baseUrl + "api/register/user/editUserRemind"
        val param = JSONObject().apply {
            put("remindType", 0)
            put("remindTime", utcTime)
        }
        val json = param.toString()
        // The returned call is not passed to addCall, but EditRemindCallback still calls
        // cancelCall on it.
        HttpClient.postJson(json, url, EditRemindCallback(), 3)
    }

}
