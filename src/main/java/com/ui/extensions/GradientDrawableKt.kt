/*
 * Builds GradientDrawable shapes in code, choosing fill or stroke from arguments and always
 * applying four corner radii.
 */
package com.ui.extensions

import android.graphics.drawable.GradientDrawable

fun GradientDrawable.applyCornerRadii(
        topLeft: Float,
        topRight: Float,
        bottomRight: Float,
        bottomLeft: Float
) {
    // Android takes an x and a y radius per corner, in order top-left, top-right, bottom-right,
    // bottom-left, so duplicating each value gives circular corners.
    this.cornerRadii = floatArrayOf(
            topLeft,
            topLeft,
            topRight,
            topRight,
            bottomRight,
            bottomRight,
            bottomLeft,
            bottomLeft)
}

fun createDrawable(
        solidColor: Int,
        shape: Int = GradientDrawable.RECTANGLE,
        strokeWidth: Int = -1,
        hasFill: Boolean = false,
        fillColor: Int = -1,
        dashWidth: Int = 0,
        dashGap: Int = 0,
        topLeft: Float = 0F,
        topRight: Float = 0F,
        bottomRight: Float = 0F,
        bottomLeft: Float = 0F
): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.shape = shape
    // A strokeWidth of -1 means no outline, so solidColor fills the shape; otherwise solidColor
    // colors the outline, and a dashWidth of 0 draws it solid.
    if (strokeWidth == -1) {
        gradientDrawable.setColor(solidColor)
    } else {
        if (dashWidth == 0) {
            gradientDrawable.setStroke(strokeWidth, solidColor)
        } else {
            gradientDrawable.setStroke(strokeWidth, solidColor, dashWidth.toFloat(), dashGap.toFloat())
        }
        if (hasFill)
            gradientDrawable.setColor(fillColor)
    }
    gradientDrawable.applyCornerRadii(topLeft, topRight, bottomRight, bottomLeft)
    return gradientDrawable
}
