/*
 * Holds a chat list row as a plain BaseViewHolder; init takes a wrapper and changes no views.
 */
package com.bravevo.withme.module.chat.holder

import android.view.View
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper

class Button1Holder(itemView: View) : BaseViewHolder(itemView) {

    fun init(chatMessageWrapper: ChatMessageWrapper) {
    }
}
