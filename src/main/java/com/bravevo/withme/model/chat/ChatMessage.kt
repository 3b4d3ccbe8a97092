/*
 * Holds one chat message's fields plus a list of new-user welcome features, which parseFeatureList
 * and toFeatureListJson convert to and from an object holding a featureList array.
 */
package com.bravevo.withme.model.chat

import com.bravevo.withme.model.response.QueryConfigButton
import org.json.JSONArray
import org.json.JSONObject

class ChatMessage {
    companion object

    var status = 1
    var msgId: Long = 0
    var fromUser = ""
    var toUser = ""
    var type = 0
    var url = ""
    var text = ""
    val buttonList: MutableList<QueryConfigButton.ButtonDetail> = ArrayList()
    val newUserWelcomeFeatureList: MutableList<NewUserWelcomeFeature> = ArrayList()

    private val lock = Any()

    /**
     * The list is cleared before parsing, so a missing or non-array featureList leaves it empty.
     * Top-level JSON that fails to parse throws after the clear.
     */
    fun parseFeatureList(data : String){
        newUserWelcomeFeatureList.clear()
        val json = JSONObject(data)
        val arr = json.optJSONArray("featureList")?:return
        val len = arr.length()
        for (i in 0 until len) {
            val item = arr.optString(i)
            val feature = NewUserWelcomeFeature()
            val featureJson = JSONObject(item).toString()
            feature.parseJson(featureJson)
            newUserWelcomeFeatureList.add(feature)
        }
    }

    fun toFeatureListJson(): String {
        val result = JSONObject()
        val arr = JSONArray()
        result.put("featureList", arr)
        newUserWelcomeFeatureList.forEach {
            // Each feature is stored as a JSON string rather than a nested object, and
            // parseFeatureList reads it back with optString and parses it again.
            arr.put(it.toJson())
        }
        return result.toString()
    }





    override fun toString(): String {
        return "ChatMessage(status=$status, msgId=$msgId, fromUser='$fromUser', toUser='$toUser', type=$type, url='$url', " +
                "text='$text', " +
                "buttonList=${buttonList.toTypedArray().contentToString()}, " +
                "newUserWelcomeFeatureList=${newUserWelcomeFeatureList.toTypedArray().contentToString()})"
    }
}
