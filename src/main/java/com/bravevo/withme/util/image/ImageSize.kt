package com.bravevo.withme.util.image

/**
 * Display size of a chat image, in px.
 */
class ImageSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Sizes by message id (used on the main thread only).
         */
        val cache = HashMap<Long, ImageSize>()
    }
}
