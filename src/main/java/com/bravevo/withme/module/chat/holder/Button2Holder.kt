/*
 * Builds a vertical stack of tappable text rows inside btnContainerLl, one row per entry in the
 * message's buttonList, with a thin divider between neighbouring rows. Tapping a row passes that
 * entry's action value to ActionRouter, but only when the row's context is an Activity.
 */
package com.bravevo.withme.module.chat.holder

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bravevo.withme.R
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.common.ActionRouter
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper

import org.jetbrains.anko.dip

class Button2Holder(itemView: View) : BaseViewHolder(itemView) {

    val btnContainerLl: LinearLayout = getView(R.id.btnContainerLl)

    fun init(chatMessageWrapper: ChatMessageWrapper) {
        val chatMessage = chatMessageWrapper.message
        // The holder is reused for other messages, so old rows and dividers are cleared first;
        // otherwise each bind would append to the previous message's buttons.
        btnContainerLl.removeAllViews()
        chatMessage.buttonList.forEachIndexed { index, detail ->
            val tv = TextView(context)
            tv.textSize = 14f
            tv.gravity = Gravity.CENTER
            tv.text = detail.buttonDetailName
            // Each row spans the full width and is a fixed 48dp tall, converted to pixels for the
            // current screen density.
            val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    tv.context.dip(48))
            tv.layoutParams = layoutParams
            tv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The safe cast gives null when the context is not an Activity, for example a
                    // wrapped context, and then the tap routes nothing.
                    val activity = tv.context as? Activity
                    activity?.let {
                        // A missing action is routed as an empty string rather than skipped.
                        ActionRouter.route(
                                detail.action?.actionValue ?: "", activity)
                    }
                    if (detail.isUserClicked()) {
                    }
                }
            })
            btnContainerLl.addView(tv)
            // Dividers go only between rows, so three buttons give indexes 0 and 1 a divider:
            // three rows and two lines.
            if (index != chatMessage.buttonList.size - 1) {
                //添加横线
                val line = View(context)
                line.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context.dip(1)
                )
                line.setBackgroundColor(Color.parseColor("#F2F2F5"))
                btnContainerLl.addView(line)
            }
        }
        // Asks the container to re-measure after its children were replaced during this bind.
        btnContainerLl.requestLayout()
    }

    var receiveMessage: (QueryConfigData) -> Unit = {}
}
