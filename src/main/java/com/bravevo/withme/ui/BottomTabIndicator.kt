/*
 * A bottom tab bar, inflated from tab_layout, whose three tabs drive a ViewPager. Tapping a tab
 * calls setCurrentPageIndex with that tab's index, which switches the pager page without animation
 * and then marks only that tab's icon selected. setViewPager has to be called first; until then
 * taps do nothing at all.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.bravevo.withme.R
import kotlinx.android.synthetic.main.tab_layout.view.*

class BottomTabIndicator : LinearLayout {

    private var viewPager: ViewPager? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.tab_layout, this, true)

        // Index mapping is messages 0, me 1, address book 2, and setCurrentPageIndex selects icons
        // by the same mapping.
        msgRl.setOnClickListener {
            setCurrentPageIndex(0)
        }
        meRl.setOnClickListener {
            setCurrentPageIndex(1)
        }
        addressBookRl.setOnClickListener {
            setCurrentPageIndex(2)
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
    }

    private fun clearSelection() {
        msgIv.isSelected = false
        addressBookIv.isSelected = false
        meIv.isSelected = false
    }

    fun setCurrentPageIndex(index: Int) {
        // With no pager set, the icons keep their current selection too, not just the page.
        if (viewPager == null) {
            return
        }
        viewPager?.setCurrentItem(index, false)
        clearSelection()
        // An index outside 0..2 still clears every icon and leaves none selected.
        when (index) {
            0 -> {
                msgIv.isSelected = true
            }
            1 -> {
                meIv.isSelected = true
            }
            2 -> {
                addressBookIv.isSelected = true
            }
        }
    }
}
