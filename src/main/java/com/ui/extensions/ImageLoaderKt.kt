/*
 * Loads images into an ImageView through Glide as a circle, as a center-cropped image with rounded
 * corners, or at a given size with special handling for very tall or very wide images. The three
 * public loaders return early when the view's Context is a finishing or destroyed Activity and
 * pass String sources through UrlUtil.normalizeUrl. loadImage attaches a listener whose failure
 * callback posts loadWithoutCache, retrying once with both caches bypassed. lookBigImage only
 * opens BigPhotoActivity with the path and placeholder settings.
 */
package com.ui.extensions

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bravevo.withme.R
import com.bravevo.withme.common.MainThreadDispatcher
import com.bravevo.withme.module.common.BigPhotoActivity
import com.bravevo.withme.util.BitmapUtil
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.UrlUtil
import org.jetbrains.anko.startActivity

/**
 * Circle-crops the image; unlike loadImage, it applies no size override and no failure retry.
 */
fun ImageView.loadRoundImage(
        obj: Any?,
        holder: Boolean = true,
        holderRes: Int = R.drawable.ic_default_head_man
) {
    // Glide rejects loads for a destroyed Activity, so the load is skipped when the host is
    // finishing or, on API 17 and later where isDestroyed exists, destroyed.
    if (context is Activity) {
        val activity = context as Activity?
        if (activity == null || activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
    }
    // Null and empty-string sources fall through to holderRes even when holder is false.
    if (null != obj && obj != "") {
        // Only String sources go through UrlUtil.normalizeUrl; any other model type reaches Glide
        // unchanged.
        val url: Any = if (obj is String) {
            UrlUtil.normalizeUrl(obj)
        } else obj
        val rb: RequestBuilder<Drawable>
        if (holder) {
            rb = Glide.with(this).load(url).placeholder(holderRes).circleCrop()
        } else {
            rb = Glide.with(this).load(url).circleCrop()
        }
        rb.into(this)
    } else {
        setImageResource(holderRes)
    }
}

/**
 * 加载圆角图片，先居中裁剪再切割圆角
 * @param obj 加载目标
 * @param holder 是否展示占位图
 * @param holderRes 占位图资源
 * @param radius 圆角大小 圆形时需要传(int)(min(with, height)/2)
 */
fun ImageView.loadImageWithCorner(
        obj: Any?,
        holder: Boolean = true,
        holderRes: Int = R.drawable.ic_default_head_man,
        radius: Int = 0
) {
    if (context is Activity) {
        val activity = context as Activity?
        if (activity == null || activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
    }
    if (null != obj && obj != "") {
        val url: Any = if (obj is String) {
            UrlUtil.normalizeUrl(obj)
        } else obj
        val rb: RequestBuilder<Drawable>
        if (holder) {
            // Center-crops to the view first, then rounds the corners of the cropped result by
            // radius pixels.
            rb = Glide.with(this).load(url).placeholder(holderRes).transform(MultiTransformation(CenterCrop()), RoundedCorners(radius))
        } else {
            rb = Glide.with(this).load(url).transform(MultiTransformation(CenterCrop()), RoundedCorners(radius))
        }
        rb.into(this)
    } else {
        setImageResource(holderRes)
    }
}

/**
 *
 * @param obj 加载目标
 * @param holder 是否展示占位图
 * @param holderRes 占位图资源
 * @param width 控件宽
 * @param height 控件高
 * @param imgWidth 图片宽
 * @param imgHeight 图片高
 */
fun ImageView.loadImage(
        obj: Any?,
        holder: Boolean = true,
        holderRes: Int = R.drawable.ic_post_default_cover,
        width: Int = -1,
        height: Int = -1,
        imgWidth: Int = -1,
        imgHeight: Int = -1
) {
    // -1 marks a size as unset; other negatives and zero are only logged, and the load still goes
    // on with them.
    if (width < -1 || height < -1 ||
            width == 0 || height == 0) {
        Logger.warn("the size you set is error, width=$width height=$height")
    }
    if (context is Activity) {
        val activity = context as Activity?
        if (activity == null || activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
    }
    if (null != obj && obj != "") {
        val url: Any = if (obj is String) {
            UrlUtil.normalizeUrl(obj)
        } else obj

        // Resource id 0 is never a valid drawable, so the load stops here and the view keeps its
        // current image.
        if (obj is Int && obj == 0) {
            Logger.warn("please check resource you input! model: $obj")
            return
        }

        val requestListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
            ): Boolean {
                // 加载失败时跳过缓存重新加载
                MainThreadDispatcher.postFunction {
                    // Glide forbids starting a load inside a request callback, so the retry is
                    // posted; loadWithoutCache attaches no listener, so a second failure is not
                    // retried.
                    loadWithoutCache(url)
                }
                // Returning true marks the failure as handled, so Glide skips the target's own
                // failure handling.
                return true
            }

            override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
            ): Boolean {
                // Returning false lets Glide set the drawable on the view as usual.
                return false
            }
        }

        // 图片宽高比达到10时，先取得Bitmap处理后再显示
        if (imgHeight != -1 && imgWidth != -1 &&
                imgHeight != 0 && imgWidth != 0 &&
                width != -1 && height != -1) {
            // ratio is height/width when that reaches 10, else width/height: 100x1200 gives 12
            // (tall), 1200x100 gives 12 (wide), and 300x400 gives 0.75 and takes the normal path.
            val ratio = if (imgHeight / imgWidth.toFloat() >= 10F) {
                imgHeight / imgWidth.toFloat()
            } else {
                imgWidth / imgHeight.toFloat()
            }
            if (ratio >= 10F) {
                Logger.debug(
                        "image url: $url \nimage size: ${imgWidth}x$imgHeight\ncalculate: ${imgHeight / imgWidth.toFloat()}")
                // Both sides are the same float expression, so this is true exactly when the tall
                // branch chose ratio.
                val isLong = ratio == imgHeight / imgWidth.toFloat()

                if (isLong) {//高远大于宽
                    // This branch bypasses into(this), so neither the placeholder nor the failure
                    // retry applies to it. The target is the view's own, so a later load into the
                    // view cancels this one.
                    Glide.with(this).asBitmap().load(url).override(Target.SIZE_ORIGINAL).into(object : CustomViewTarget<ImageView, Bitmap>(this) {
                        override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                        ) {
                            // The original-size bitmap is cropped and then scaled to exactly the
                            // passed width x height before being set directly on the view.
                            val cropBitmap = BitmapUtil.cropBitmap(resource, width, height)
                            val maxHeightBitmap = BitmapUtil.scaleBitmapExact(cropBitmap,
                                    width, height)
                            setImageBitmap(maxHeightBitmap)
                        }

                        // Failure and clearing leave the view's current image as it is.
                        override fun onLoadFailed(errorDrawable: Drawable?) {}

                        override fun onResourceCleared(placeholder: Drawable?) {}
                    })
                } else {//宽远大于高
                    Glide.with(this).asBitmap().load(url).override(Target.SIZE_ORIGINAL).into(object : CustomViewTarget<ImageView, Bitmap>(this) {
                        override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                        ) {
                            // The wide bitmap goes to BitmapUtil.scaleBitmapToWidth with the
                            // passed width and height.
                            val newBitmap = BitmapUtil.scaleBitmapToWidth(resource, width,
                                    height)
                            setImageBitmap(newBitmap)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {}

                        override fun onResourceCleared(placeholder: Drawable?) {}
                    })
                }
                // Either long-image request replaces the normal Drawable request below.
                return
            }
        }

        // On the normal path the placeholder is shown only when holder is true, and the retry
        // listener is always attached.
        val requestBuilder: RequestBuilder<Drawable>
        if (holder) {
            requestBuilder = Glide.with(this).load(url).placeholder(holderRes)
        } else {
            requestBuilder = Glide.with(this).load(url)
        }
        requestBuilder.listener(requestListener)

        if (this.width != -1 && this.height != -1) {
            requestBuilder.override(width, height)
        }

        requestBuilder.into(this)
    } else {
        // With holder false, a null or empty source leaves the view showing its previous image.
        if (holder) {
            setImageResource(holderRes)
        }
    }
}

/**
 * Skips the memory cache and uses no disk cache, so the source is fetched again; the only shown
 * caller passes no size, so no override applies.
 */
private fun ImageView.loadWithoutCache(obj: Any?, width: Int = -1, height: Int = -1) {
    if (context is Activity) {
        val activity = context as Activity?
        if (activity == null || activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
    }

    val rb = Glide.with(this).load(obj).skipMemoryCache(true)
    if (width != -1 && height != -1) {
        rb.override(width, height)
    }
    rb.diskCacheStrategy(DiskCacheStrategy.NONE).into(this)
}

/**
 * Uses the view only for its Context; BigPhotoActivity receives the values under the IMAGE_PATH,
 * USE_PLACE_HOLDER and PLACE_HOLDER extra keys.
 */
fun ImageView.lookBigImage(
        imagePath: String,
        holder: Boolean = true,
        holderRes: Int = R.drawable.ic_post_default_cover
) {
    context.startActivity<BigPhotoActivity>(
            "IMAGE_PATH" to imagePath,
            "USE_PLACE_HOLDER" to holder,
            "PLACE_HOLDER" to holderRes
    )
}
