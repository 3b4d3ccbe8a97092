/*
 * Builds a chat row listing the new-user welcome features not yet clicked, and hides the whole row
 * when none are left. initData rebuilds the container from scratch on every bind, inflating one
 * item view plus a 24dp spacer for each unclicked feature. A tap on an item reports its feature id
 * through itemClicked, which callers assign; the default does nothing.
 */
package com.bravevo.withme.module.chat.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.children
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseViewHolder
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.model.chat.NewUserWelcomeFeature
import com.bravevo.withme.util.Logger
import org.jetbrains.anko.dip

class NewUserFeatureHolder(view: View) : BaseViewHolder(view) {


    private val containerLl = getView<LinearLayout>(R.id.containerLl)

    var itemClicked: (featureId: Int) -> Unit = { featureId ->

    }

    fun initData(chatMessage: ChatMessage) {

        // Old children get their listeners replaced with empty ones before removal, so views
        // dropped from a recycled row no longer call itemClicked.
        for (item in containerLl.children) {
            item.setOnClickListener { }
        }
        containerLl.removeAllViews()
        var clickedItemCount = 0
        for (feature in chatMessage.newUserWelcomeFeatureList) {
            // Clicked features get no view; they are only counted to decide visibility below.
            if (feature.hasClicked) {
                clickedItemCount++
                continue
            }
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_new_user_feature, containerLl, false)
            val titleTv = view.findViewById<TextView>(R.id.titleTv)
            val contentTv = view.findViewById<TextView>(R.id.contentTv)
            val iconIv = view.findViewById<ImageView>(R.id.iconIv)
            titleTv.text = feature.title
            contentTv.text = feature.content
            // An icon key missing from iconMap leaves the ImageView as the layout inflated it.
            val iconResId = NewUserWelcomeFeature.iconMap[feature.icon]
            if (iconResId != null) {
                iconIv.setImageResource(iconResId)
            }
            val spaceView = Space(context)
            spaceView.layoutParams = ViewGroup.LayoutParams(1, spaceView.dip(24))
            containerLl.addView(view)
            containerLl.addView(spaceView)
            val featureId = feature.featureId
            view.setOnClickListener {
                Logger.log("setOnClickListener $featureId")
                itemClicked.invoke(featureId)
            }
        }
        // This is also true for an empty list, since 0 >= 0. Example: 3 features with 2 clicked
        // gives 2 < 3, so one item shows; with all 3 clicked the row collapses to height 0.
        if (clickedItemCount >= chatMessage.newUserWelcomeFeatureList.size) {
            convertView.visibility = View.GONE
            convertView.layoutParams?.let {
                it.height = 0
            }
            convertView.requestLayout()
        } else {
            // A recycled row hidden for an earlier message shows again.
            convertView.visibility = View.VISIBLE
            convertView.layoutParams?.let {
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
