/*
 * Builds the chat list by mapping integer view types to a layout and a holder class, then binding
 * each ChatMessageWrapper through one itemBinder that switches on the wrapper's own viewType.
 * Button rows forward config data out through configCallbackValue. New-user welcome rows handle
 * feature taps: the tapped feature is marked clicked, the message is saved through ChatRepository
 * and the row is redrawn. The tap is then routed through ActionRouter to a screen, a dialog or
 * feedback, chosen by featureId.
 */
package com.bravevo.withme.module.chat.adapter

import com.bravevo.withme.R
import com.bravevo.withme.base.BaseMultiTypeAdapter
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.common.ActionRouter
import com.bravevo.withme.model.ChatRepository
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.module.chat.holder.Button1Holder
import com.bravevo.withme.module.chat.holder.Button2Holder
import com.bravevo.withme.module.chat.holder.ChatImageHolder
import com.bravevo.withme.module.chat.holder.ChatMessageHolder
import com.bravevo.withme.module.chat.holder.ChatSystemMessageHolder
import com.bravevo.withme.module.chat.holder.NewUserFeatureHolder
import com.bravevo.withme.util.Logger
import java.net.URLEncoder

class ChatMessageAdapter : BaseMultiTypeAdapter<ChatMessageWrapper>() {

    /**
     * Starts as a no-op; the bound lambda reads this property on every call, so assigning a new
     * callback later also reaches holders that are already bound.
     */
    var configCallbackValue: (QueryConfigData) -> Unit = {}

    var messageCallback: (ChatMessage) -> Unit = {}

    init {
        // Each key here must match a value stored in ChatMessageWrapper.viewType; types 6 and 7
        // share one layout resource but get different holder classes.
        register(
            1,
            R.layout.item_base_chat_message,
            ChatMessageHolder::class.java
        )
        register(3, R.layout.item_chat_image, ChatImageHolder::class.java)
        register(6, R.layout.item_layout_button2, Button1Holder::class.java)
        register(7, R.layout.item_layout_button2, Button2Holder::class.java)
        register(
            5,
            R.layout.item_system_message,
            ChatSystemMessageHolder::class.java
        )
        register(1000, R.layout.layout_new_user_welcome, NewUserFeatureHolder::class.java)
        // Uses as? casts, so a holder whose class does not match the case is left unbound instead
        // of throwing.
        itemBinder = object : BaseMultiTypeAdapter.ItemBinder<ChatMessageWrapper> {
            override fun bind(viewHolder: BaseViewHolder, position: Int, data: ChatMessageWrapper) {
                when (getItemViewType(position)) {
                    1 -> {
                        (viewHolder as? ChatMessageHolder)?.init(data)
                    }
                    3 -> {
                        (viewHolder as? ChatImageHolder)?.init(data)
                    }
                    6, 7 -> {
                        (viewHolder as? Button2Holder)?.let { holder ->
                            holder.init(data)
                            // Reassigned on every bind, so a recycled holder forwards only to this
                            // adapter's callback and never keeps a handler from an earlier row.
                            holder.receiveMessage = {
                                configCallbackValue.invoke(it)
                            }
                        }
                    }
                    5 -> {
                        (viewHolder as? ChatSystemMessageHolder)?.init(data.message)
                    }
                    1000 -> {
                        (viewHolder as? NewUserFeatureHolder)?.let { holder ->
                            holder.initData(data.message)
                            // featureId is compared with item.featureId. It drives both the clicked flag
                            // and the route below.
                            holder.itemClicked = { featureId ->
                                Logger.log("itemClicked " + featureId)
                                for (item in data.message.newUserWelcomeFeatureList) {
                                    // The loop does not stop at the first match: if two features
                                    // share an id, both are marked, and the message is saved and
                                    // the row is refreshed twice.
                                    if (featureId == item.featureId) {
                                        item.hasClicked = true
                                        ChatRepository.saveMessage(data.message)
                                        notifyItemChanged(position)
                                    }
                                }
                                when (featureId) {
                                    1 -> {
                                        ActionRouter.route("action/sleep/time", holder.context)
                                    }
                                    2 -> {  // 提醒功能
                                        // The text is URL-encoded so the newline and non-ASCII
                                        // characters survive as the content query parameter; the
                                        // one-argument encoder turns a space into + and a newline
                                        // into %0A.
                                        val feature = URLEncoder.encode("输入要做的事情+时间就可以了。\n" +
                                                "例如：明天上午十点半提醒我去开会")
                                        val url = "action/show/dialog?content=${feature}"
                                        ActionRouter.route(url, holder.context)
                                    }
                                    3 -> {
                                        val feature = URLEncoder.encode("输入“晚上吃什么？”试一试。")
                                        val url = "action/show/dialog?content=${feature}"
                                        ActionRouter.route(url, holder.context)
                                    }
                                    5 -> {
                                        val feature = URLEncoder.encode("请添加微信：demo_wx01 \n" +
                                                "备注为：角色名称写手，比如王一博写手。")
                                        val url = "action/show/dialog?content=${feature}"
                                        ActionRouter.route(url, holder.context)
                                    }
                                    6 -> {  // 内测入口
                                        val feature = URLEncoder.encode("请添加微信：demo_wx01" +
                                                "\n备注为：内测")
                                        val url = "action/show/dialog?content=${feature}"
                                        ActionRouter.route(url, holder.context)
                                    }
                                    4 -> {  // 意见反馈
                                        // Unlike the other branches, this route is called without
                                        // the holder's context.
                                        ActionRouter.route("action/open/feedback")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The type comes from the wrapper, not the position; the wrapper default of -1 is not among
     * the keys registered above.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

}
