/*
 * Resolves a color resource id to its color int through ContextCompat.
 */
package com.ui.extensions

import android.content.Context
import androidx.core.content.ContextCompat

fun Context.getColorEx(resId : Int) = ContextCompat.getColor(this, resId)
