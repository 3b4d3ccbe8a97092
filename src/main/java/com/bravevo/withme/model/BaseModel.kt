/*
 * Base for network models that track OkHttp calls by UI tag and turn JSON bodies into typed
 * responses. Each instance registers with the default EventBus when built. addCall records a call,
 * and a TypedTag event of type 6 cancels every live call with that tag. parseResponse falls back
 * to an empty instance, keeping code and message when it can.
 */
package com.bravevo.withme.model

import com.google.gson.Gson
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.tag.TypedTag
import com.bravevo.withme.util.Logger
import java.net.UnknownHostException
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

abstract class BaseModel {
    private val gson = Gson()
    protected val callRecords = mutableListOf<CallRecord>()
    /**
     * Registering here makes receiveLifeCycleEvent active for each subclass instance as soon as it
     * is constructed.
     */
    init {
        EventBus.getDefault().register(this)
    }

    class CallRecord() {
        var call: Call? = null
            private set
        var tag: String = ""
            private set

        constructor(call: Call, tag: String) : this() {
            this.call = call
            this.tag = tag
        }
    }

    open fun cancelCallsByTag(tag: String) {
        if (callRecords.isEmpty()) return
        Logger.log("the ui has destroyed, remove background callback, tag=${tag}")
        val iterator = callRecords.iterator()
        while (iterator.hasNext()) {
            val callRecord = iterator.next()
            val call = callRecord.call
            // Records whose call is null or already canceled are skipped and stay in the list.
            if (call == null || call.isCanceled) continue
            if (callRecord.tag == tag){
                try {
                    call.cancel()
                    // Removing through the iterator lets the list shrink inside the loop without a
                    // ConcurrentModificationException.
                    iterator.remove()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @Subscribe
    fun receiveLifeCycleEvent(lifeCycleEvent: TypedTag) {
        // type 6 marks a destroyed UI
        if (lifeCycleEvent.type == 6) cancelCallsByTag(lifeCycleEvent.tag)
    }

    fun runOnMainThread(code: () -> Unit) {
        MainThreadDispatcher.postFunction(code)

    }

    protected fun <T> parseResponse(body: String?, clazz: Class<T>): T {
        return try {
            // Gson returns null for a null or empty body, so a fresh default instance is returned
            // instead.
            gson.fromJson(body, clazz) ?: clazz.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
            return clazz.newInstance().also {
                // keep the server's code and message even when the body does not match the type
                if (it is BaseResponse<*>) {
                    try {
                        val response = JSONObject(body)
                        it.code = response.optInt("code")
                        it.message = response.optString("message")
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }

    protected fun addCall(call: Call, tag: String){
        callRecords.add(CallRecord(call, tag))
    }

    protected fun cancelCall(call: Call?) {
        if (call == null) return
        // The removal is posted to the main thread, so the record may still be listed right after
        // this returns.
        runOnMainThread {
            val iterator = callRecords.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().call == call) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Every exception, UnknownHostException included, currently maps to -1.
     */
    fun toErrorCode(e: Exception): Int {
        return when (e) {
            is UnknownHostException -> -1
            else -> -1
        }

    }
}
