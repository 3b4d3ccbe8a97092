package com.bravevo.withme.push2

import android.content.Context
import com.bravevo.withme.model.DeviceTokenModel
import com.bravevo.withme.util.Logger
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

/**
 * Registers with the push service; its device token goes to DeviceTokenModel, which keeps it
 * pending until a user is logged in.
 */
object PushInit {

    fun init(context: Context) {
        PushAgent.getInstance(context).register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Logger.log("push 注册成功，deviceToken: $deviceToken")
                DeviceTokenModel.uploadDeviceToken(deviceToken)
            }

            override fun onFailure(code: String?, desc: String?) {
                Logger.log("push 注册失败：$code $desc")
            }
        })
    }
}
