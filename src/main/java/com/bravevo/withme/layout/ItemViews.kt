/*
 * Builds list rows in code. createText makes a fixed-height row: an outer RelativeLayout holds a
 * padded inner RelativeLayout with one TextView, plus an optional background and 1dp divider, and
 * the row is handed to addItemView. Callers add extra content through createOther, which receives
 * the inner layout; createItemRightLayout fits that slot. Ids default to -1, which means the
 * view's id is left unset.
 */
package com.bravevo.withme.layout

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bravevo.withme.R
import com.bravevo.withme.ui.ItemListView
import com.ui.extensions.getColorEx
import com.ui.extensions.loadRoundImage
import org.jetbrains.anko.dip

/**
 * height and the paddings are in pixels, with the defaults converted from dp by dip, while
 * textSize is in sp. The returned view is the outer layout, already passed to addItemView along
 * with group.
 */
fun ItemListView.createText(
        group: ViewGroup,
        text: String,
        textColor: Int = context.getColorEx(R.color.black),
        textSize: Int = 16,
        bold: Boolean = false,
        textId: Int = -1,
        height: Int = dip(64),
        paddingLeft: Int = dip(16),
        paddingRight: Int = dip(16),
        paddingTop: Int = dip(0),
        paddingBottom: Int = dip(0),
        showLine: Boolean = true,
        lineColor: Int = context.getColorEx(R.color.splitLine),
        lineId: Int = -1,
        hasBackground: Boolean = true,
        backgroundRes: Int = R.drawable.sel_list_item,
        centerVertical: Boolean = true,
        centerHorizontal: Boolean = false,
        layoutId: Int = -1,
        visibility: Int = View.VISIBLE,
        createOther: (RelativeLayout) -> Unit = {}
): View {
    val relativeLayout = RelativeLayout(context)
    val innerLayout = RelativeLayout(relativeLayout.context)
    if (layoutId != -1) innerLayout.id = layoutId
    // Only the three valid visibility constants are applied; any other value leaves the inner
    // layout visible.
    if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE)
        innerLayout.visibility = visibility
    // The row height is fixed to height, 64dp by default, however much text it holds.
    val lParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

    innerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    innerLayout.layoutParams = lParam
    val textView = TextView(innerLayout.context)
    if (textId != -1) textView.id = textId
    textView.text = text
    textView.setTextColor(textColor)
    textView.textSize = textSize.toFloat()
    if (bold) textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
    textView.gravity = Gravity.CENTER
    val lParamText = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Setting both flags gives CENTER_IN_PARENT. The default, centerVertical alone, centres the
    // text vertically at the left padding. Neither flag leaves the text at the top-left of the
    // padded area.
    if (centerVertical && centerHorizontal) {
        lParamText.addRule(RelativeLayout.CENTER_IN_PARENT)
    } else if (centerVertical) {
        lParamText.addRule(RelativeLayout.CENTER_VERTICAL)
    } else if (centerHorizontal) {
        lParamText.addRule(RelativeLayout.CENTER_HORIZONTAL)
    }
    textView.layoutParams = lParamText
    innerLayout.addView(textView)
    // This runs after the TextView is added, so views added here come later in child order and
    // draw over the text where they overlap.
    createOther(innerLayout)
    relativeLayout.addView(innerLayout)
    if (hasBackground) relativeLayout.setBackgroundResource(backgroundRes)
    if (showLine) {
        val lineView = View(relativeLayout.context)

        // The divider is a 1dp line aligned to the bottom and indented by paddingLeft, so it
        // starts under the text. It shares the row's visibility, so hiding the row hides the line
        // too.
        val layoutSplitLine = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineView.context.dip(1))
        layoutSplitLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutSplitLine.setMargins(paddingLeft, 0, 0, 0)
        lineView.setBackgroundColor(lineColor)
        lineView.layoutParams = layoutSplitLine
        if (lineId != -1) lineView.id = lineId
        lineView.visibility = visibility
        relativeLayout.addView(lineView)
    }
    // addItemView receives the outer layout, not the inner one that carries layoutId.
    addItemView(relativeLayout, group)
    return relativeLayout

}

/**
 * Adds a right-aligned, vertically centred horizontal row to this RelativeLayout, holding text, an
 * optional avatar and an arrow, in that left-to-right order.
 */
fun RelativeLayout.createItemRightLayout(defaultImageLeftTip: String = "",
                                         textColor: Int = context.getColorEx(R.color.black),
                                         defaultImageLeftTipHint: String = "",
                                         headSrcStr: String = "",
                                         textSize: Int = 14,
                                         textId: Int = -1,
                                         headId: Int = -1
) {
    val rightLayout = LinearLayout(context)
    val layoutParamsLead = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParamsLead.addRule(RelativeLayout.CENTER_VERTICAL)
    layoutParamsLead.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    rightLayout.layoutParams = layoutParamsLead
    // Passing only textId still creates an empty TextView, so its text can be set later by id.
    if (defaultImageLeftTip.isNotEmpty() || defaultImageLeftTipHint.isNotEmpty() || textId != -1) {
        val textView = TextView(rightLayout.context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.marginEnd = textView.context.dip(5)
        textView.layoutParams = layoutParams
        if (textId != -1) textView.id = textId
        textView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        textView.text = defaultImageLeftTip
        textView.textSize = textSize.toFloat()
        textView.setTextColor(textColor)
        textView.hint = defaultImageLeftTipHint
        textView.setHintTextColor(textView.context.getColorEx(R.color.textHintGrey3))
        // The text is kept to a single line of at most 12 ems, and long values are cut with an
        // ellipsis at the end.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.maxEms = 12
        textView.setSingleLine()
        textView.maxLines = 1
        rightLayout.addView(textView)
    }
    // A headId without a URL still creates the 32dp avatar with 8dp vertical margins. It is loaded
    // through loadRoundImage with ic_default_head as holderRes.
    if (headSrcStr.isNotEmpty() || headId != -1) {
        val headView = ImageView(rightLayout.context)
        val layoutParamsImgRight = LinearLayout.LayoutParams(headView.context.dip(32), headView.context.dip(32))
        layoutParamsImgRight.setMargins(headView.context.dip(0), headView.context.dip(8), headView.context.dip(0), headView.context.dip(8))
        headView.layoutParams = layoutParamsImgRight
        headView.id = headId
        headView.loadRoundImage(headSrcStr, holderRes = R.drawable.ic_default_head)
        rightLayout.addView(headView)
    }
    // The 22dp arrow is added on every call, whatever the other arguments.
    val imgRight = ImageView(rightLayout.context)
    imgRight.setImageResource(R.drawable.ic_item_next)
    val layoutParamsImgRight = RelativeLayout.LayoutParams(imgRight.context.dip(22), imgRight.context.dip(22))
    rightLayout.gravity = Gravity.CENTER_VERTICAL
    imgRight.layoutParams = layoutParamsImgRight
    rightLayout.addView(imgRight)

    addView(rightLayout)

}
