/*
 * A hand-built vertical scrolling list. A single vertical LinearLayout spans the scroll view's
 * width. Callers add rows to it with addItemRow and then put views into a row with addItemView.
 * Rows stack top to bottom in the order they are added, and each row stacks its own items
 * vertically. Over-scroll effects are turned off in every constructor.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

class ItemListView : ScrollView {

    /**
     * ScrollView takes only one direct child, so every row goes into this layout instead.
     */
    private val contentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    constructor(context: Context) : super(context) {
        overScrollMode = OVER_SCROLL_NEVER
        addView(contentLayout)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        overScrollMode = OVER_SCROLL_NEVER
        addView(contentLayout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        overScrollMode = OVER_SCROLL_NEVER
        addView(contentLayout)
    }

    /**
     * Pass View.GONE or View.INVISIBLE to add a row that starts hidden and can be shown later; the
     * default adds it visible.
     */
    fun addItemRow(visibility: Int = View.VISIBLE): LinearLayout {
        val newRow = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            this.visibility = visibility
        }
        contentLayout.addView(newRow)
        return newRow
    }

    /**
     * Returns the same row it was given, so calls can be chained onto one row.
     */
    fun addItemView(itemView: View, row: ViewGroup): ViewGroup {
        row.addView(itemView)
        return row
    }

}
