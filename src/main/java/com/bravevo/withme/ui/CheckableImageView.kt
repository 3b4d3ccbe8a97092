/*
 * An image view that holds a checked flag and exposes it as the state_checked drawable state, so
 * state-list drawables can show it. It is marked clickable, but onTouchEvent always returns false,
 * so it consumes no touch itself. The flag changes only through setChecked or toggle.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView : AppCompatImageView, Checkable {

    private var checked: Boolean = false

    override fun isChecked(): Boolean = checked

    override fun toggle() {
        // Goes through setChecked so the drawable state refresh and redraw happen here too.
        isChecked = !checked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Posted, so the checked drawable state follows on the UI thread.
        post { refreshDrawableState() }
        postInvalidate()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved because mergeDrawableStates needs room for state_checked in
        // the returned array.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        }
        return state
    }

    constructor(context: Context) : super(context) {
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isClickable = true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean = false

}
