/*
 * Models one welcome-feature entry. parseJson fills its five fields from a JSON string, toJson
 * writes the same keys back, and iconMap maps the icon string to a drawable.
 */
package com.bravevo.withme.model.chat

import com.bravevo.withme.R
import org.json.JSONObject

class NewUserWelcomeFeature {
    companion object {
        /**
         * Lookups must use the exact key strings shown, and linkedMapOf keeps the keys in this
         * order when the map is iterated.
         */
        val iconMap: Map<String, Int> = linkedMapOf(
            "SLEEP_ICON" to R.drawable.icon_sleep,
            "TODO_ICON" to R.drawable.icon_todo,
            "EAT_WAHT_ICON" to R.drawable.icon_eat_what,
            "FEEDBACK_ICON" to R.drawable.icon_feedback,
            "WRITER_RECRUIT_ICON" to R.drawable.icon_writer,
            "JOIN_GROUP_ICON" to R.drawable.icon_internal_user
        )
    }

    var hasClicked = false
    var icon = ""
    var featureId = -1
    var title = ""
    var content = ""

    /**
     * Missing keys take the opt defaults, so an absent featureId becomes 0 rather than -1. Input
     * that fails to parse is swallowed and leaves every field unchanged.
     */
    fun parseJson(data: String) {
        try {
            val json = JSONObject(data)
            this.hasClicked = json.optBoolean("hasClicked")
            this.featureId = json.optInt("featureId")
            this.title = json.optString("title")?:""
            this.content = json.optString("content")?:""
            this.icon = json.optString("icon")?:""
        } catch (e: Exception) {}
    }

    fun toJson(): String {
        val json = JSONObject()
        json.put("hasClicked", hasClicked)
        json.put("featureId", featureId)
        json.put("title", title)
        json.put("content", content)
        json.put("icon", icon)
        return json.toString()
    }

    override fun toString(): String {
        return "NewUserWelcomeFeature(hasClicked=$hasClicked, icon='$icon', featureId=$featureId, title='$title', content='$content')"
    }


}
