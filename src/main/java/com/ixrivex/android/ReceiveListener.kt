package com.ixrivex.android

import android.os.Handler
import android.os.Looper
import com.bravevo.withme.model.response.SendMessageSocketResponse
import com.bravevo.withme.util.Logger
import com.google.gson.Gson
import com.ixrivex.IdolConnectProxy
import com.ixrivex.netty.client.sdk.listener.IdolNettyReceiveListener

/**
 * Loaded by name by IdolNettyHandlerProxy, one instance per message: parses the pushed dialogue
 * and hands it to IdolConnectProxy's listener on the main thread.
 */
class ReceiveListener : IdolNettyReceiveListener {

    override fun onReceive(receiveData: String) {
        val data = try {
            Gson().fromJson(receiveData, SendMessageSocketResponse::class.java).toQueryConfigData()
        } catch (e: Exception) {
            // Malformed (or empty) body: dropped.
            Logger.log("socket body dropped: $e")
            return
        }
        Handler(Looper.getMainLooper()).post { IdolConnectProxy.listener?.receiveDialogMessage(data) }
    }
}
