/*
 * Asks the share SDK for the user's WeChat profile and turns the returned map into a
 * ThirdLoginInfo, reporting completion, error or cancel through the one callback passed to login
 * with a code of 200 or 401. A new listener object is made for each call, and the helper itself
 * keeps no fields, so calls share no state.
 */
package com.bravevo.withme.login

import android.app.Activity
import com.bravevo.withme.util.Logger
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * WeChat sign-in through the share SDK.
 */
class ThirdLoginHelper {

    companion object {
        /**
         * Created on first access and shared from then on.
         */
        val instance: ThirdLoginHelper by lazy { ThirdLoginHelper() }
    }

    /**
     * Calls [callback] once: 200 with the account (uid, name, gender, iconurl of the profile), or
     * 401 with an empty info on cancel, error or a profile without uid.
     */
    fun login(activity: Activity, callback: (Int, ThirdLoginInfo) -> Unit) {
        UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {
            }

            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                // A null map and a missing or empty uid are handled alike, since uid is the one
                // key a success needs.
                val accountUid = data?.get("uid")
                if (data == null || accountUid.isNullOrEmpty()) {
                    Logger.log("微信登录返回无 uid")
                    callback.invoke(401, ThirdLoginInfo())
                    return
                }
                val info = ThirdLoginInfo().apply {
                    this.uid = accountUid
                    // A missing name or iconurl becomes an empty string, so the info never carries
                    // null.
                    this.nickname = data["name"] ?: ""
                    this.avatar = data["iconurl"] ?: ""
                    // Any other gender value, a missing one included, gives 0.
                    this.sex = when (data["gender"]) {
                        "男" -> 1
                        "女" -> 2
                        else -> 0
                    }
                }
                callback.invoke(200, info)
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                Logger.log("微信登录出错：$t")
                callback.invoke(401, ThirdLoginInfo())
            }

            // A cancel reports the same 401 as an error, so a caller can't tell them apart by the
            // code.
            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                Logger.log("微信登录取消")
                callback.invoke(401, ThirdLoginInfo())
            }
        })
    }
}
