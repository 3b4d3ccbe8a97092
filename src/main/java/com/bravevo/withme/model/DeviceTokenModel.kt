/*
 * Registers the push device token with the server once a user session exists, and otherwise holds
 * it until login. uploadDeviceToken drops empty tokens and parks the token in pendingDeviceToken
 * when no one is logged in. It also skips a token equal to the one saved in SpHelper, picks a
 * channel type from system property probes, and posts JSON. DeviceTokenCallback saves the token on
 * a successful response, or parks it again on an unsuccessful one. submitPendingToken schedules
 * PendingTokenSubmitTask on the main thread two seconds later, which re-runs uploadDeviceToken
 * with whatever is parked.
 */
package com.bravevo.withme.model

import android.text.TextUtils
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.http.HttpClient
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.SpHelper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * DeviceToken Model
 */
object DeviceTokenModel : BaseModel() {
    /**
     * Shared by uploadDeviceToken, DeviceTokenCallback and PendingTokenSubmitTask; it is never
     * cleared, and an empty value makes the task's upload return at the first check.
     */
    private var pendingDeviceToken = ""

    object PendingTokenSubmitTask : Runnable {
        override fun run() {
            // Reads the field when the task runs, not when it is posted, so a token parked during
            // the delay is the one sent.
            uploadDeviceToken(pendingDeviceToken)
        }
    }

    class DeviceTokenCallback(
        private val deviceToken: String
    ) : HttpClient.Callback {
        override fun onSuccess(response: HttpClient.HttpResponse) {
            if (response.isSuccessful) {
                // save the device token
                runOnMainThread {
                    // Once saved, a later upload of the same token stops at the equality check in
                    // uploadDeviceToken.
                    SpHelper.putString("SP_KEY_DEVICE_TOKEN", deviceToken)
                }
                Logger.log("device token 提交成功")
            } else {
                Logger.log("device token 提交失败，稍后尝试继续提交")
                // Parked for the next submitPendingToken; the transport failure path below only
                // prints the stack trace and neither saves nor parks the token.
                pendingDeviceToken = deviceToken
            }
        }

        override fun onFailure(error: HttpClient.RequestError) {
            error.exception.printStackTrace()
        }
    }

    /**
     * 登录成功后提交 pendingDeviceToken
     */
    fun submitPendingToken() {
        Logger.log("登录成功后提交 deviceToken: " + pendingDeviceToken)
        val interval = 2000L
        // The same Runnable object is posted each time, so every run reads the latest pending
        // value.
        MainThreadDispatcher.postDelayed(PendingTokenSubmitTask, interval)
    }

    /**
     * 提交 device token
     */
    fun uploadDeviceToken(deviceToken: String) {
        if (deviceToken.isEmpty()) {
            Logger.log("deviceToken 为空")
            return
        }
        //判断登陆
        if (!UserSession.isLoggedIn()) {
            Logger.log("尚未登录，登录后提交 deviceToken: $deviceToken")
            pendingDeviceToken = deviceToken
            return
        }

        val selfDeviceToken = SpHelper.getString("SP_KEY_DEVICE_TOKEN")
        if (deviceToken == selfDeviceToken) {
            Logger.log("the device token: $deviceToken has been committed already!")
            return
        }
        // Probes run in order and the first match wins; with no match the type stays -1. isXiaomi,
        // isVivo and isOppo each start a getprop process, and isHuawei uses the cached reflection
        // lookup.
        var type = -1
        if (isXiaomi) {
            Logger.log("XIAOMI device")
            type = 0
        } else if (isHuawei) {
            Logger.log("HUAWEI device")
            type = 1
        } else if (isVivo) {
            Logger.log("Vivo device")
            type = 3
        } else if (isOppo) {
            Logger.log("Oppo device")
            type = 4
        }

        val json = JSONObject()
        json.put("notificationDeviceToken", deviceToken)
        json.put("osType", 0)
        json.put("notificationChannelType", type)
        val requestBody = json.toString()
        val url: String = ApiConfig.baseUrl + "api/daemon/userdeamon/editUserDevice"
        // The callback captures this token so that a success can save exactly the value that was
        // sent.
        HttpClient.postJson(requestBody, url, DeviceTokenCallback(deviceToken), 3)
    }

    // 获取系统属性
    private fun readSystemProperty(propName: String): String? {
        // Declared outside the try so the finally block can close it on both paths.
        var reader: BufferedReader? = null
        try {
            // Only the first output line of getprop is read as the property value.
            val process = Runtime.getRuntime().exec("getprop $propName")
            reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
            val value: String = reader.readLine()
            reader.close()
            return value
        } catch (e: IOException) {
            Logger.log("Unable to read sysprop $propName")
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                Logger.log("Exception while closing InputStream")
            }
        }
        // Reached only after an IOException, so callers treat null as an unreadable property.
        return null
    }

    /**
     * 判断是否为小米设备
     */
    val isXiaomi: Boolean
        get() {
            val name = "ro.miui.ui.version.name"
            val value = readSystemProperty(name)
            //判断这个属性是否存在
            return (value != null && value.isNotEmpty())
        }

    /**
     * 判断是否为华为设备
     */
    val isHuawei: Boolean
        get() {
            // Any non-empty version passes unless it contains "4.0".
            val value = emuiVersion
            //判断这个属性是否存在, 且不是EMUI4.x版本
            return (value != null && value.isNotEmpty() && !value.contains("4.0"))
        }

    /**
     * 判断是否为Oppo设备
     */
    val isOppo: Boolean
        get() {
            val name = "ro.build.version.opporom"
            val value = readSystemProperty(name)
            //判断这个属性是否存在
            return (value != null && value.isNotEmpty())
        }

    /**
     * 判断是否为Vivo设备
     */
    val isVivo: Boolean
        get() {
            val name = "ro.vivo.os.version"
            val value = readSystemProperty(name)
            //判断这个属性是否存在
            return (value != null && value.isNotEmpty())
        }


    /**
     * An empty value means nothing has been found yet, so the reflective lookup repeats on every
     * access until it returns a non-empty string.
     */
    private var mEmuiVersion = ""
    /**
     * 获取华为EMUI设备Emui版本
     *
     * @return Emui版本号, 失败返回空
     */
    val emuiVersion: String
        get() {
            if (mEmuiVersion.length > 0) {
                return mEmuiVersion
            }
            try {
                // Uses reflection to reach SystemProperties.get(String); the method is static, so
                // the receiver passed to invoke is ignored.
                val systemPropertiesClass = Class
                    .forName("android.os.SystemProperties")
                val getMethod = systemPropertiesClass.getDeclaredMethod(
                    "get", String::class.java
                )
                val version =
                    getMethod.invoke(systemPropertiesClass, "ro.build.version.emui") as String
                // Only non-empty results are cached, which keeps the empty-means-unknown rule
                // above.
                if (!TextUtils.isEmpty(version)) {
                    mEmuiVersion = version
                }
            } catch (e: ClassNotFoundException) {
                println("getEmuiVersion wrong, ClassNotFoundException")
            } catch (e: LinkageError) {
                println("getEmuiVersion wrong, LinkageError")
            } catch (e: NoSuchMethodException) {
                println("getEmuiVersion wrong, NoSuchMethodException")
            } catch (e: NullPointerException) {
                println("getEmuiVersion wrong, NullPointerException")
            } catch (e: Exception) {
                // Every failure only prints a message and falls through to returning the cached
                // value, which is empty if nothing was read.
                println("getEmuiVersion wrong")
            }
            return mEmuiVersion
        }

}
