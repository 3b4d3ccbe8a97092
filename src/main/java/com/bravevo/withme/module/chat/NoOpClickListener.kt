/*
 * Click listener whose onClick does nothing, so clicks are ignored.
 */
package com.bravevo.withme.module.chat

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
