/*
 * Abstract dialog base that defaults the theme to R.style.Dialog; @JvmOverloads lets Java callers
 * omit it.
 */
package com.bravevo.withme.ui

import android.content.Context

import com.bravevo.withme.R

abstract class BaseDialog2
@JvmOverloads constructor(context: Context, theme:Int = R.style.Dialog)
    : BaseDialog(context, theme)
{

}
