/*
 * Pairs a ChatMessage with the view type that picks its row layout.
 */
package com.bravevo.withme.module.chat.adapter

import com.bravevo.withme.model.chat.ChatMessage

class ChatMessageWrapper {
    var message : ChatMessage = ChatMessage()
    var viewType : Int = -1
}
