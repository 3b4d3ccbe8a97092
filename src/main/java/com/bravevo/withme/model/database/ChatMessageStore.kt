/*
 * Stores the signed-in user's chat messages in the chat_message table of the per-user database
 * that BaseDatabase opens in mode 2. On insert and update, serializeContent turns a message's
 * type-specific fields into one JSON string. On load, readMessage rebuilds each row and hands that
 * JSON to parseContent. Both functions must use the same keys for each message type, or the
 * content is lost on reload. With no user id the database is null, so the read and write methods
 * do nothing or return an empty list.
 */
package com.bravevo.withme.model.database

import android.database.Cursor
import androidx.core.content.contentValuesOf
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.response.QueryConfigButton
import com.bravevo.withme.util.Logger
import org.json.JSONArray
import org.json.JSONObject

class ChatMessageStore : BaseDatabase() {

    /**
     * Writes one new row; client_create_time comes from the clock at insert time, not from the
     * message, and no check for an existing cmid is made here.
     */
    fun insertMessage(chatMessage: ChatMessage) {
        var rowId = -1L
        val db = openWritableDatabase()
        if (db != null) {
            val values = contentValuesOf("to_username" to chatMessage.toUser,
                "from_username" to chatMessage.fromUser,
                "client_create_time" to System.currentTimeMillis(),
                "message_type" to chatMessage.type,
                "cmid" to chatMessage.msgId,
                "status" to chatMessage.status,
                "content" to serializeContent(chatMessage))
            // SQLiteDatabase.insert returns the new row id, or -1 on failure; below, -1 becomes 0
            // and any id of 0 or more becomes 1.
            rowId = db.insert(getTableName(), null, values)

            if (rowId < -1) {
                rowId = -1
            } else if (rowId == -1L) {
                rowId = 0
            } else {
                rowId = 1
            }
        }

    }

    /**
     * Returns every stored row in a new list, empty when no user is signed in or the table is
     * empty; the query has no ORDER BY, so rows come in whatever order SQLite gives.
     */
    fun loadMessages(): List<ChatMessage> {
        val messages = ArrayList<ChatMessage>()
        val db = openReadableDatabase()
        if (db != null) {
            val query = "select * from ${getTableName()}"
            val queryParams = arrayOf<String>()
            val cursor = db.rawQuery(query, queryParams)
            // A null cursor or zero rows only logs; the close below still runs.
            if (cursor == null || cursor.count <= 0) {
                Logger.d("has no message")
            } else {
                while (cursor.moveToNext()) {
                    val chatMessage = readMessage(cursor)
                    messages.add(chatMessage)
                }
            }
            cursor?.close()
        }
        return messages
    }

    /**
     * Looks columns up by name, so the table needs all seven of these columns; getColumnIndex
     * gives -1 for a missing one.
     */
    private fun readMessage(cursor: Cursor): ChatMessage {
        val toUser = cursor.getString(cursor.getColumnIndex("to_username"))
        val fromUser = cursor.getString(cursor.getColumnIndex("from_username"))
        cursor.getLong(cursor.getColumnIndex("client_create_time"))
        val content = cursor.getString(cursor.getColumnIndex("content"))
        val messageType = cursor.getInt(cursor.getColumnIndex("message_type"))
        val cmid = cursor.getLong(cursor.getColumnIndex("cmid"))
        val status = cursor.getInt(cursor.getColumnIndex("status"))
        val chatMessage = ChatMessage()
        chatMessage.toUser = toUser
        chatMessage.fromUser = fromUser
        chatMessage.type = messageType
        chatMessage.msgId = cmid
        chatMessage.status = status
        // The type must already be set, since parseContent chooses which fields to fill from
        // chatMessage.type.
        parseContent(chatMessage, content)
        return chatMessage
    }

    /**
     * Mirrors serializeContent: types 1 and 5 fill text, 2 and 3 fill url, 6 and 7 rebuild
     * buttonList, and 1000 goes to parseFeatureList, while other types are left as they are.
     * Invalid JSON or a non-object button entry throws, is printed, and leaves the fields set so
     * far; buttonList stays unchanged because it is only replaced at the end.
     */
    private fun parseContent(
        chatMessage: ChatMessage,
        content: String,
    ) {
        try {
            val json = JSONObject(content)
            when (chatMessage.type) {
                1, 5 -> {
                    chatMessage.text = json.optString("content") ?: ""
                }
                2 -> {
                    chatMessage.url = json.optString("url") ?: ""
                }
                3 -> {
                    chatMessage.url = json.optString("url") ?: ""
                }
                6 -> {
                    val buttonArray = json.optJSONArray("buttonList")
                    val buttons: MutableList<QueryConfigButton.ButtonDetail> = ArrayList()
                    if (buttonArray != null) {
                        for (j in 0 until buttonArray.length()) {
                            val buttonInfoJson = buttonArray.getJSONObject(j)
                            // optLong and optInt give 0 for a missing key, so a button without
                            // clickStatus reads back as hasUserClicked 0, which isUserClicked
                            // counts as clicked.
                            val buttonId = buttonInfoJson.optLong("id")
                            val buttonDetailName = buttonInfoJson.optString("detailName")
                            val hasUserClicked = buttonInfoJson.optInt("clickStatus")
                            // A button stored without an action reads back with an empty one.
                            val jsonAction = buttonInfoJson.optJSONObject("action") ?: JSONObject()
                            if (buttonDetailName != null) {
                                val item = QueryConfigButton.ButtonDetail()
                                item.id = buttonId
                                item.buttonDetailName = buttonDetailName
                                item.hasUserClicked = hasUserClicked
                                // With the empty object from a missing action, these yield
                                // actionValue "", actionId 0 and actionType 0, not the -1 id of a
                                // fresh Action.
                                val actionValue = jsonAction.optString("actionValue")
                                val actionId = jsonAction.optLong("actionId")
                                val actionType = jsonAction.optInt("actionType")
                                // The item is new, so action is the default Action that
                                // ButtonDetail creates, and these assignments land on it.
                                val action = item.action
                                action?.actionValue = actionValue
                                action?.id = actionId
                                action?.actionType = actionType
                                buttons.add(item)
                            }
                        }
                    }

                    // Any buttons already on the message are dropped in favour of the stored list.
                    chatMessage.buttonList.clear()
                    chatMessage.buttonList.addAll(buttons)
                }
                // Same parsing as type 6; change both together and keep them in line with
                // serializeContent.
                7 -> {
                    val buttonArray = json.optJSONArray("buttonList")
                    val buttons: MutableList<QueryConfigButton.ButtonDetail> = ArrayList()
                    if (buttonArray != null) {
                        for (j in 0 until buttonArray.length()) {
                            val buttonInfoJson = buttonArray.getJSONObject(j)
                            val buttonId = buttonInfoJson.optLong("id")
                            val buttonDetailName = buttonInfoJson.optString("detailName")
                            val hasUserClicked = buttonInfoJson.optInt("clickStatus")
                            // A button stored without an action reads back with an empty one.
                            val jsonAction = buttonInfoJson.optJSONObject("action") ?: JSONObject()
                            if (buttonDetailName != null) {
                                val item = QueryConfigButton.ButtonDetail()
                                item.id = buttonId
                                item.buttonDetailName = buttonDetailName
                                item.hasUserClicked = hasUserClicked
                                val actionValue = jsonAction.optString("actionValue")
                                val actionId = jsonAction.optLong("actionId")
                                val actionType = jsonAction.optInt("actionType")
                                val action = item.action
                                action?.actionValue = actionValue
                                action?.id = actionId
                                action?.actionType = actionType
                                buttons.add(item)
                            }
                        }
                    }
                    chatMessage.buttonList.clear()
                    chatMessage.buttonList.addAll(buttons)
                }
                // The feature list's format belongs to ChatMessage's parseFeatureList and
                // toFeatureListJson; only its key is set here.
                1000 -> {
                    Logger.d("原数据" + json.toString())
                    val newUserWelcomeFeatureList = json.optString("newUserWelcomeFeatureList")
                    chatMessage.parseFeatureList(newUserWelcomeFeatureList)
                    Logger.d("解析新用户欢迎：" + newUserWelcomeFeatureList)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rewrites only the content column of rows whose cmid equals msgId, so changes to status,
     * users or type are not saved; with no database or no matching row nothing changes.
     */
    fun updateMessage(chatMessage: ChatMessage) {
        val db = openWritableDatabase()
        if (db != null) {
            val content = serializeContent(chatMessage)
            val values = contentValuesOf("content" to content)
            db.update(getTableName(),
                values,
                "cmid=?",
                arrayOf(chatMessage.msgId.toString()))
        }
    }

    /**
     * Builds the JSON for the content column. For example, a type 2 message with url "a.png" is
     * stored as {"url":"a.png"}. Unlisted types store a fixed placeholder under "content", which
     * parseContent never reads back.
     */
    private fun serializeContent(chatMessage: ChatMessage): String {
        val json = JSONObject()
        when (chatMessage.type) {
            1 -> {
                json.put("content", chatMessage.text)
            }
            2 -> {
                json.put("url", chatMessage.url)
            }
            3 -> {
                json.put("url", chatMessage.url)
            }
            5 -> {
                json.put("content", chatMessage.text)
            }
            6 -> {
                val jsonArray = JSONArray()
                for (button in chatMessage.buttonList) {
                    val buttonInfoJson = JSONObject()
                    buttonInfoJson.put("id", button.id)
                    buttonInfoJson.put("detailName", button.buttonDetailName)
                    buttonInfoJson.put("clickStatus", button.hasUserClicked)
                    val action = button.action
                    // A null action leaves out the "action" key; on load it turns into an empty
                    // action, not null.
                    if (action != null) {
                        val actionJson = JSONObject()
                        actionJson.put("actionId", action.id)
                        actionJson.put("actionValue", action.actionValue)
                        actionJson.put("actionType", action.actionType)
                        buttonInfoJson.put("action", actionJson)
                    }
                    jsonArray.put(buttonInfoJson)
                }
                json.put("buttonList", jsonArray)
            }
            7 -> {
                val jsonArray = JSONArray()
                for (button in chatMessage.buttonList) {
                    val buttonInfoJson = JSONObject()
                    buttonInfoJson.put("id", button.id)
                    buttonInfoJson.put("detailName", button.buttonDetailName)
                    buttonInfoJson.put("clickStatus", button.hasUserClicked)
                    val action = button.action
                    if (action != null) {
                        val actionJson = JSONObject()
                        actionJson.put("actionId", action.id)
                        actionJson.put("actionValue", action.actionValue)
                        actionJson.put("actionType", action.actionType)
                        buttonInfoJson.put("action", actionJson)
                    }
                    jsonArray.put(buttonInfoJson)
                }
                json.put("buttonList", jsonArray)
            }
            1000 -> {
                val replyFeatureList = chatMessage.toFeatureListJson()
                json.put("newUserWelcomeFeatureList", replyFeatureList)
                Logger.d(replyFeatureList)
            }
            else -> {
                json.put("content", "未知消息")
            }
        }
        return json.toString()
    }

    /**
     * Mode 2 makes BaseDatabase keep a separate database file per signed-in user.
     */
    override fun getDatabaseMode(): Int {
        return 2
    }

    /**
     * Every query, insert and update above uses this name.
     */
    fun getTableName(): String {
        return "chat_message"
    }
}
