/*
 * Keeps the signed-in user's token, profile fields and idol in memory, mirrored in the
 * SP_NAME_USER_INFO preference file. loadSession fills these at startup from stored strings, and
 * parseIdolJson copies the stored idol JSON into the existing idol object. clearUserInfo wipes the
 * whole file and then resets the memory copies.
 */
package com.bravevo.withme

import android.content.Context
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.model.ApiConfig
import com.bravevo.withme.model.IdolCallInfo
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.SpHelper
import org.json.JSONObject

object UserSession {
    var token: String = ""
    var userId: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var idol = IdolCallInfo()
        private set
    var testAccount: Boolean = false

    /**
     * Needs both a token and an idol nickname, so a stored token alone, with no idol saved yet,
     * still counts as logged out.
     */
    fun isLoggedIn(): Boolean = token.isNotEmpty() && idol.hasIdolNickname()

    fun loadSession() {
        loadUserInfo()
        parseIdolJson(SpHelper.getString("SP_KEY_USER_IDOL", "SP_NAME_USER_INFO"))
        if (token.isNotEmpty()) {
            // Logs only when a session was restored, with the token masked.
            Logger.log("token=***, releaseMode=${AppConfig.isRelease()}, idol=$idol, api url=${ApiConfig.baseUrl}, socket url=${ApiConfig.baseHost}")
        }
    }

    /**
     * The two flags have different defaults: a test account counts as first use until its flag is
     * stored, a normal account does not.
     */
    fun isFirstUse(): Boolean {
        return if (testAccount) {
            SpHelper.getBoolean("SP_KEY_TEST_ACCOUNT_FIRST_USE", "SP_NAME_USER_INFO", true)
        } else {
            SpHelper.getBoolean("SP_KEY_FIRST_USE", "SP_NAME_USER_INFO", false)
        }
    }

    fun setTestAccountFirstUse(firstTime: Boolean) {
        SpHelper.putBoolean("SP_KEY_TEST_ACCOUNT_FIRST_USE", firstTime, "SP_NAME_USER_INFO")
    }

    fun setFirstUse(firstTime: Boolean) {
        SpHelper.putBoolean("SP_KEY_FIRST_USE", firstTime, "SP_NAME_USER_INFO")
    }

    // Fills the current idol in place; malformed JSON leaves it unchanged.
    fun parseIdolJson(jsonStr: String) {
        if (jsonStr.isNotEmpty()) {
            try {
                val json = JSONObject(jsonStr)
                val characterAvatar = json.optString("characterAvatar") ?: ""
                val characterCategory = json.optString("characterCategory") ?: ""
                val characterIntroduction = json.optString("characterIntroduction") ?: ""
                val characterName = json.optString("characterName") ?: ""
                // optLong gives 0 when id is absent, so idolId becomes "0".
                val id = json.optLong("id")
                val callMe = json.optString("callMe") ?: ""
                val callHe = json.optString("callHe") ?: ""
                // Writes into the current IdolCallInfo instead of replacing it, so anyone holding
                // a reference to idol sees the new values.
                idol.apply {
                    idolAvatar = characterAvatar
                    idolId = id.toString()
                    idolNickname = characterName
                    this.callUser = callMe
                    this.userCallIdol = callHe
                }
            } catch (e: Exception) {
            }
        }
    }

    fun loadUserInfo() {
        token = SpHelper.getString("SP_KEY_LOGIN_TOKEN", "SP_NAME_USER_INFO")
        userId = SpHelper.getString("SP_KEY_USER_ID", "SP_NAME_USER_INFO")
        nickname = SpHelper.getString("SP_KEY_NICKNAME", "SP_NAME_USER_INFO")
        avatar = SpHelper.getString("SP_KEY_AVATAR", "SP_NAME_USER_INFO")
    }

    fun saveUserInfo() {
        SpHelper.putString("SP_KEY_USER_ID", userId, "SP_NAME_USER_INFO")
        SpHelper.putString("SP_KEY_NICKNAME", nickname, "SP_NAME_USER_INFO")
        SpHelper.putString("SP_KEY_AVATAR", avatar, "SP_NAME_USER_INFO")
    }

    fun setSleepTime(sleepTime: Long) {
        SpHelper.putLong("SP_KEY_SLEEP_TIME", sleepTime, "SP_NAME_USER_INFO")
    }

    fun clearSession() {
        clearUserInfo()
    }

    /**
     * commit writes synchronously and returns whether it succeeded; clearing the file also drops
     * the first-use flags and the sleep time stored there.
     */
    fun clearUserInfo() {
        val sp = AppContext.app.getSharedPreferences("SP_NAME_USER_INFO", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.clear()
        val clearDataResult = editor.commit()
        Logger.log("clear info result:$clearDataResult")
        // A fresh IdolCallInfo is needed here because the setter is private and parseIdolJson only
        // ever fills fields.
        idol = IdolCallInfo()
        token = ""
        userId = ""
        nickname = ""
        avatar = ""
    }
}
