package com.bravevo.withme.util

import android.graphics.Bitmap

/**
 * Bitmap helpers for very long or very wide images. Sizes that are not positive return the source.
 */
object BitmapUtil {

    /**
     * Cuts the centre of [src] to the aspect ratio width:height.
     */
    fun cropBitmap(src: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0) return src
        val ratio = width.toFloat() / height
        var cropWidth = src.width
        var cropHeight = src.height
        if (cropWidth.toFloat() / cropHeight > ratio) {
            cropWidth = (cropHeight * ratio).toInt()
        } else {
            cropHeight = (cropWidth / ratio).toInt()
        }
        cropWidth = cropWidth.coerceIn(1, src.width)
        cropHeight = cropHeight.coerceIn(1, src.height)
        return Bitmap.createBitmap(src, (src.width - cropWidth) / 2, (src.height - cropHeight) / 2,
            cropWidth, cropHeight)
    }

    /**
     * Scales [src] to exactly width x height.
     */
    fun scaleBitmapExact(src: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0) return src
        return Bitmap.createScaledBitmap(src, width, height, true)
    }

    /**
     * Scales [src] to [width] keeping its aspect ratio, so the height follows from the image
     * (the view's height is not applied).
     */
    fun scaleBitmapToWidth(src: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0) return src
        val newHeight = (src.height.toLong() * width / src.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, width, newHeight, true)
    }
}
