/*
 * Builds a confirmation dialog from R.layout.dialog_base with a negative and a positive button,
 * and shows itself at the end of construction, so the setters below change a dialog that is
 * already visible. Each button click runs its callback first and then dismisses. Button
 * backgrounds are pressed/normal state drawables rounded by 8dp only on the dialog's outer bottom
 * corners. setSingleButtonMode rebuilds the positive background to match however many buttons are
 * visible. The back key is passed on only while cancelable is true.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.TextView

import com.bravevo.withme.R

import com.ui.extensions.createDrawable
import com.ui.extensions.getColorEx

import kotlinx.android.synthetic.main.dialog_base.*

import org.jetbrains.anko.dip

class ConfirmDialog(context: Context) : BaseDialog2(context)
{

    /**
     * Defaults to a no-op object, so a click with no callback set only dismisses the dialog.
     */
    var positiveCallback: () -> Unit = DefaultPositiveAction
    var negativeCallback: () -> Unit = DefaultNegativeAction
    private var cancelable: Boolean = true

    init{
        setContentView(R.layout.dialog_base)

        negativeLl.setOnClickListener{
            // The callback runs before dismiss(), so it still sees the dialog showing.
            negativeCallback.invoke()
            dismiss()
        }
        val negativeBg= StateListDrawable()
        // The pressed state must be added before the empty state set, because StateListDrawable
        // picks the first match and an empty array matches every state.
        negativeBg.addState(intArrayOf(android.R.attr.state_pressed), createDrawable(Color.parseColor("#11000000"), bottomLeft = context.dip(8).toFloat()))
        negativeBg.addState(intArrayOf(), createDrawable(context.getColorEx(R.color.white), bottomLeft = context.dip(8).toFloat()))
        negativeLl.background = negativeBg

        positiveLl.setOnClickListener{
            positiveCallback.invoke()
            dismiss()
        }
        val positiveBg= StateListDrawable()
        positiveBg.addState(intArrayOf(android.R.attr.state_pressed), createDrawable(Color.parseColor("#11000000"), bottomRight = context.dip(8).toFloat()))
        positiveBg.addState(intArrayOf(), createDrawable(context.getColorEx(R.color.white), bottomRight = context.dip(8).toFloat()))
        positiveLl.background = positiveBg

        // Calling show() from init means callers get a visible dialog and customize it afterwards.
        show()

    }

    fun getMessageView(): TextView{
        return messageTv
    }

    fun setNickName(text: String){
        nickNameTv.text = text
        // The view collapses when the text is empty, e.g. setNickName("") makes it GONE.
        nickNameTv.visibility = if(nickNameTv.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A textSize of -1 keeps the current size. Any other value goes to the textSize property in
     * sp. The gravity default reads the current gravity, so omitting it changes nothing.
     */
    fun setMessage(content : CharSequence, textSize:Int = -1, gravity:Int = messageTv.gravity)
    {
        messageTv.text = content
        messageTv.visibility = if(messageTv.text.isNotEmpty()) View.VISIBLE else View.GONE
        if(textSize != -1){
            messageTv.textSize = textSize.toFloat()
        }
        messageTv.gravity = gravity
    }

    fun setPositiveText(content: String)
    {
        positiveTv.text = content
    }

    fun setPositiveTextColor(color:Int)
    {
        positiveTv.setTextColor(color)
    }

    fun setNegativeText(content: String)
    {
        negativeTv.text = content
    }

    /**
     * Only the positive background is rebuilt here; the negative background set in init is left as
     * it was.
     */
    fun setSingleButtonMode(singleButton:Boolean)
    {
        if (singleButton)
        {
            negativeLl.visibility = View.GONE
            btnSplitLineV.visibility = View.GONE
            val positiveBg= StateListDrawable()
            // When it is alone, the positive button rounds both bottom corners, 8dp each.
            positiveBg.addState(intArrayOf(android.R.attr.state_pressed), createDrawable(Color.parseColor("#11000000"), bottomLeft = context.dip(8).toFloat(), bottomRight = context.dip(8).toFloat()))
            positiveBg.addState(intArrayOf(), createDrawable(context.getColorEx(R.color.white), bottomLeft = context.dip(8).toFloat(), bottomRight = context.dip(8).toFloat()))
            positiveLl.background = positiveBg
        }
        else
        {
            negativeLl.visibility = View.VISIBLE
            btnSplitLineV.visibility = View.VISIBLE
            val positiveBg= StateListDrawable()
            // With two buttons the bottom-left corner is square (0f), because the negative button
            // holds the rounded left corner.
            positiveBg.addState(intArrayOf(android.R.attr.state_pressed), createDrawable(Color.parseColor("#11000000"), bottomLeft = 0f, bottomRight = context.dip(8).toFloat()))
            positiveBg.addState(intArrayOf(), createDrawable(context.getColorEx(R.color.white), bottomLeft = 0f, bottomRight = context.dip(8).toFloat()))
            positiveLl.background = positiveBg
        }
    }

    override fun onBackPressed() {
        // Only the back key is gated; button clicks dismiss whatever this flag holds.
        if (cancelable) {
            super.onBackPressed()
        }
    }
}
