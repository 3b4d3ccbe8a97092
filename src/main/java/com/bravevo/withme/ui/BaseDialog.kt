/*
 * Base for themed dialogs that close on an outside touch and dim what lies behind them to half.
 */
package com.bravevo.withme.ui

import android.app.Dialog
import android.content.Context

abstract class BaseDialog(context: Context, theme: Int) : Dialog(context, theme) {

    init {
        setCanceledOnTouchOutside(true)
        window?.run {
            setAttributes(attributes?.apply {
                dimAmount = 0.5f
            })
        }
    }

    override fun show() {
        // Exceptions from showing the dialog are printed rather than thrown to the caller.
        try {
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
