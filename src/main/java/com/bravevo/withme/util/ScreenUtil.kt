package com.bravevo.withme.util

import android.content.res.Resources

object ScreenUtil {
    /**
     * Screen height in px.
     */
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
