/*
 * Binds a plain text chat bubble. initSelf and initOther choose a text colour and bubble
 * background by sender side, and init writes the trimmed message text after replacing two
 * placeholder tokens with the current idol's call name for the user and nickname from UserSession.
 */
package com.bravevo.withme.module.chat.holder

import android.graphics.Color
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.bravevo.withme.R
import com.bravevo.withme.UserSession
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper

class ChatMessageHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    val msgTv: AppCompatTextView = getView(R.id.msgTv)

    override fun initSelf(chatMessageWrapper: ChatMessageWrapper) {
        super.initSelf(chatMessageWrapper)
        // Own messages use white text on the chat_bg_self drawable.
        msgTv.setTextColor(Color.WHITE)
        this.msgRl.setBackgroundResource(R.drawable.chat_bg_self)
    }

    override fun initOther(chatMessageWrapper: ChatMessageWrapper) {
        super.initOther(chatMessageWrapper)
        msgTv.setTextColor(Color.parseColor("#555770"))
        this.msgRl.setBackgroundResource(R.drawable.chat_bg_other)

    }

    /**
     * Trimming happens before substitution, so spaces inside the substituted names are kept. A
     * token that is absent leaves the text unchanged.
     */
    override fun init(chatMessageWrapper: ChatMessageWrapper) {
        super.init(chatMessageWrapper)
        // Substitute the user and character placeholders in the message text
        msgTv.text = chatMessageWrapper.message.text.trim()
                .replace("#用户#", UserSession.idol.callUser)
                .replace("#角色#", UserSession.idol.idolNickname)
    }

}
