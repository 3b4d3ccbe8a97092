/*
 * Shows a message's send state: a spinner while loading, a failure icon on failure, and nothing on
 * success. setStatus clears the children and adds the view for the new state. It creates the
 * spinner and the icon on first use and reuses them afterwards. A value other than the three
 * constants is stored but leaves the current children in place.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.github.ybq.android.spinkit.SpinKitView
import com.bravevo.withme.R

class MessageStatusView : LinearLayout {

    companion object {
        const val LOADING = 0
        const val FAILED = 1
        const val SUCCESS = 2
    }

    private var status = LOADING
    private var failedImageView: ImageView? = null
    private var loadingView: SpinKitView? = null
    val paint = Paint()

    fun setStatus(status: Int) {
        this.status = status
        when (status) {
            LOADING -> {
                // Clearing first keeps one status view attached at a time; adding a cached view
                // that still had a parent would throw.
                removeAllViews()
                if (loadingView == null) {
                    loadingView = createLoadingView()
                }
                addView(loadingView)
            }
            FAILED -> {
                removeAllViews()
                if (failedImageView == null) {
                    failedImageView = ImageView(context).apply {
                        // Fills the view in both directions, so the icon takes the view's whole
                        // bounds.
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        setImageResource(R.drawable.failed)
                    }
                }
                addView(failedImageView)
            }
            SUCCESS -> {
                removeAllViews()
            }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun createLoadingView(): SpinKitView {
        // Inflated with a null parent, so the XML root's layout params are dropped and are set on
        // the next line instead.
        val lv = LayoutInflater.from(context).inflate(R.layout.item_loading_view, null) as SpinKitView
        lv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return lv
    }

}
