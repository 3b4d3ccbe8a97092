/*
 * Collects text in one SpannableStringBuilder. appendClickable spans only the newly appended range
 * and sets up the TextView to deliver touches. build returns the builder itself, so later appends
 * also show in the returned text.
 */
package com.bravevo.withme.util

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Builds text with coloured clickable parts (no underline).
 */
class RichTextBuilder {
    private val builder = SpannableStringBuilder()

    fun append(text: String): RichTextBuilder {
        builder.append(text)
        return this
    }

    /**
     * [textView] is the view that will show the text; it is made to pass clicks to the spans.
     */
    fun appendClickable(
        text: String,
        color: Int,
        textView: TextView,
        listener: View.OnClickListener
    ): RichTextBuilder {
        // start is read before appending: after "ab", appending "cd" spans 2 to 4.
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener.onClick(widget)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the span gets no clicks; the transparent highlight hides the
        // pressed background.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
        return this
    }

    fun build(): CharSequence = builder
}
