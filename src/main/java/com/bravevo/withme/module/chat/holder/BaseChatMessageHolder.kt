/*
 * Serves as the base holder for chat bubble rows. It finds the shared avatar, status, time,
 * nickname and spacing views once, when the holder is created. On each init it compares the sender
 * with the session user to choose a side: it shows one avatar, aligns msgRl to the end or the
 * start, and loads the sender's avatar from UserModel. Only after that does it call initSelf or
 * initOther, so subclasses fill in the bubble on an already positioned row.
 */
package com.bravevo.withme.module.chat.holder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import com.bravevo.withme.R
import com.bravevo.withme.UserSession
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.model.UserModel
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper
import com.bravevo.withme.ui.MessageStatusView
import com.ui.extensions.loadImage
import com.ui.extensions.loadImageWithCorner
import org.jetbrains.anko.dip

open class BaseChatMessageHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * These views are looked up once per holder and reused across every rebind of a recycled row.
     */
    val headMeIv: ImageView = getView(R.id.headMeIv)
    val statusMsv: MessageStatusView = getView(R.id.statusMsv)
    val statusRightMsv: MessageStatusView = getView(R.id.statusRightMsv)
    val msgRl: RelativeLayout = getView(R.id.msgRl)
    val headOtherIv: ImageView = getView(R.id.headOtherIv)
    val timeTv: TextView = getView(R.id.timeTv)
    val meNicknameTv: TextView = getView(R.id.selfNicknameTv)
    val otherNicknameTv: TextView = getView(R.id.otherNicknameTv)
    val lineSpace: Space = getView(R.id.lineSpace)
    val bottomSpace: Space = getView(R.id.bottomSpace)

    open fun init(chatMessageWrapper: ChatMessageWrapper) {
        val message = chatMessageWrapper.message
        // A message counts as the user's own only when fromUser equals the session userId; any
        // other sender, including an empty one, takes the other side.
        if (message.fromUser == UserSession.userId) {
            headMeIv.visibility = View.VISIBLE
            headMeIv.loadImage(UserSession.idol.idolAvatar)
            // INVISIBLE rather than GONE keeps the unused avatar's space, so bubble width does not
            // shift between sides.
            headOtherIv.visibility = View.INVISIBLE
            // On fresh params the removeRule has nothing to clear; the new params fill the width
            // and are aligned to the end.
            if (msgRl.layoutParams == null) {
                val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                msgRl.layoutParams = layoutParams
            }  else if (msgRl.layoutParams == null) {
                (ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) as? RelativeLayout.LayoutParams)?.let {
                    it.removeRule(RelativeLayout.ALIGN_PARENT_START)
                    it.addRule(RelativeLayout.ALIGN_PARENT_END)
                }
            } else {
                (msgRl.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    it.removeRule(RelativeLayout.ALIGN_PARENT_START)
                    it.addRule(RelativeLayout.ALIGN_PARENT_END)
                }
            }
            val userInfo = UserModel.buildUserInfo(message.fromUser)
            // The 4 dp corner radius is converted to pixels for the screen, for example 8 px at
            // density 2.0.
            headMeIv.loadImageWithCorner(userInfo.avatar, radius = context.dip(4))
            // setOnClickListener replaces the listener from any earlier bind, so taps never stack
            // up.
            headMeIv.setOnClickListener {
                Toast.makeText(context, "自己的头像被点击了", Toast.LENGTH_SHORT).show()
            }
            initSelf(chatMessageWrapper)
        } else {
            if (msgRl.layoutParams == null) {
                val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                msgRl.layoutParams = layoutParams
            } else if (msgRl.layoutParams == null) {
                (ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) as? RelativeLayout.LayoutParams)?.let {
                    it.removeRule(RelativeLayout.ALIGN_PARENT_END)
                    it.addRule(RelativeLayout.ALIGN_PARENT_START)
                }
            } else {
                (msgRl.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    // This mirrors the self branch and clears END so that a row reused from a self
                    // message moves back to the start.
                    it.removeRule(RelativeLayout.ALIGN_PARENT_END)
                    it.addRule(RelativeLayout.ALIGN_PARENT_START)
                }
            }
            headMeIv.visibility = View.INVISIBLE
            headOtherIv.visibility = View.VISIBLE
            val userInfo = UserModel.buildUserInfo(message.fromUser)
            headOtherIv.loadImageWithCorner(userInfo.avatar, radius = context.dip(4))
            // No click listener is set on headOtherIv, so the other side's avatar responds to no
            // taps here.
            initOther(chatMessageWrapper)
        }
    }

    /**
     * Empty by default; subclasses override it to fill in the content of messages from other
     * senders.
     */
    protected open fun initOther(chatMessageWrapper: ChatMessageWrapper) {

    }

    /**
     * Empty by default; called only for messages whose fromUser matches the session user.
     */
    protected open fun initSelf(chatMessageWrapper: ChatMessageWrapper) {

    }
}
