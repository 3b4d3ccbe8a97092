/*
 * Binds a system hint row by writing the message text into contentTv; titleTv is looked up, but
 * this bind does not fill it.
 */
package com.bravevo.withme.module.chat.holder

import android.view.View
import android.widget.TextView

import com.bravevo.withme.R
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.model.chat.ChatMessage

class ChatSystemMessageHolder(view: View) : BaseViewHolder(view) {

    private val titleTv: TextView = getView(R.id.systemHintTitleTv)
    private val contentTv: TextView = getView(R.id.systemHintContentTv)

    fun init(chatMessage: ChatMessage) {
        contentTv.text = chatMessage.text
    }
}
