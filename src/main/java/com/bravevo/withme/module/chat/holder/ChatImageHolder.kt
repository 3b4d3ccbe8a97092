/*
 * Shows an image chat message whose width is kept between 56dp and 280dp, remembering each
 * message's computed size in ImageSize.cache keyed by msgId. The first time a message is bound,
 * loadImage attaches a Glide listener; its first bitmap goes to resetViewSize, which computes and
 * caches the size, applies it to imageIv and posts a second load that hides the spinner. Later
 * binds find the cached size, apply it before loading and hide the spinner at once. initSelf and
 * initOther align the image box to the end or start side, and loadPictureImage is a separate
 * rounded-corner loading path with its own target.
 */
package com.bravevo.withme.module.chat.holder

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.ybq.android.spinkit.SpinKitView
import com.bravevo.withme.R
import com.bravevo.withme.model.chat.ChatMessage
import com.bravevo.withme.module.chat.adapter.ChatMessageWrapper
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.image.ImageSize
import com.ui.extensions.loadRoundImage

import org.jetbrains.anko.dip

class ChatImageHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    /**
     * Both bounds are pixel values derived from dp for this context's density, so they differ
     * between devices.
     */
    var MAX_WIDTH = context.dip(280)
    var MIN_WIDTH = context.dip(56)

    val imageIv: ImageView = getView(R.id.imageIv)
    val loadingView: SpinKitView = getView(R.id.loadingView)
    var showImage = { image: ImageView, path: String, type: Int -> }

    var imageRl: RelativeLayout = getView(R.id.imageViewRl)

    override fun init(chatMessageWrapper: ChatMessageWrapper) {
        super.init(chatMessageWrapper)
        val message = chatMessageWrapper.message
        // The image load starts before the click listener is attached; the listener only captures
        // this bind's message.
        loadImage(message)
        imageIv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A tap loads the same message url into imageIv again through loadRoundImage.
                imageIv.loadRoundImage(message.url)
            }
        })
    }

    private fun loadImage(chatMessage: ChatMessage) {
        // Declared var so the listener callback can assign to it; the value returned by
        // resetViewSize also stays in the cache.
        var size: ImageSize? = ImageSize.cache[chatMessage.msgId]
        val request = Glide.with(context).asBitmap().load(chatMessage.url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        // A null cache entry means this message has never been measured, so the real bitmap must
        // be decoded before the view can be sized.
        if (null == size) {
            request.listener(object : RequestListener<Bitmap>{
                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    resource?.let {
                        size = resetViewSize(chatMessage, resource, chatMessage.url)
                    }
                    // Returning false lets Glide go on and put the bitmap into imageIv itself.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves failure handling to Glide; nothing on this path hides
                    // loadingView, so the spinner stays up after a failed first load.
                    return false
                }

            })
        } else {
            size?.let {
                val layoutParams = imageIv.layoutParams
                // Null params mean the cached size is not applied, though the load below still
                // runs.
                if (layoutParams != null) {
                    layoutParams.width = it.width
                    layoutParams.height = it.height
                    Logger.log("with=" + layoutParams.width + ", height="
                            + layoutParams.height)
                }
                // The size is known, so the image is loaded at once and needs no spinner.
                loadingView.visibility = View.GONE
            }
        }
        // Both branches end in the same request into imageIv; only the first-time branch carries
        // the sizing listener.
        request.into(imageIv)
    }

    // Fits the bitmap width into [MIN_WIDTH, MAX_WIDTH] keeping the aspect ratio and caches the result
    private fun resetViewSize(
        chatMessage: ChatMessage,
        resource: Bitmap,
        url: Any
    ): ImageSize? {
        var bitmapWidth = resource.width
        var bitmapHeight = resource.height
        Logger.log("with=" + bitmapWidth + ", height="
                + bitmapHeight)
        var width: Int
        var height: Int
        // The cache is checked again because another bind of the same msgId may have filled it
        // since loadImage looked.
        val cacheSize = ImageSize.cache[chatMessage.msgId]
        if (null == cacheSize) {
            if (bitmapWidth > MAX_WIDTH) {
                width = MAX_WIDTH
                // Example at density 2: MAX_WIDTH is 560px, so a 1000x500 bitmap becomes 560 wide
                // and 560 × 0.5 = 280 high.
                height = (width * (bitmapHeight.toFloat() / bitmapWidth)).toInt()
            } else if (bitmapWidth < MIN_WIDTH) {
                width = MIN_WIDTH
                // Example at density 2: MIN_WIDTH is 112px, so a 50x100 bitmap becomes 112 wide
                // and 112 × 2.0 = 224 high.
                height = (width * (bitmapHeight.toFloat() / bitmapWidth)).toInt()
            } else {
                width = bitmapWidth
                height = bitmapHeight
            }
            ImageSize.cache.put(chatMessage.msgId, ImageSize(width, height))
        } else {
            width = cacheSize.width
            height = cacheSize.height
        }
        val layoutParams = imageIv.layoutParams
        // The existing params are changed in place and not reassigned; when the params are null,
        // the view keeps its current size.
        layoutParams?.width = width
        layoutParams?.height = height
        // The posted runnable runs later on the view's message queue; it starts a plain second
        // load of the url and hides the spinner right away, without waiting for that load to
        // finish.
        imageIv.post(Runnable {
            Logger.log("imageUrl:$url")
            Glide.with(imageIv)
                .load(url)
                .into(imageIv)
            loadingView.visibility = View.GONE
        })
        // Non-null here, since either the put above or the earlier lookup filled this msgId.
        return ImageSize.cache[chatMessage.msgId]
    }

    override fun initSelf(chatMessageWrapper: ChatMessageWrapper) {
        super.initSelf(chatMessageWrapper)
        val layoutParams: RelativeLayout.LayoutParams?
        if (imageRl.layoutParams == null) {
            // A plain ViewGroup.LayoutParams is not a RelativeLayout.LayoutParams, so the safe
            // cast yields null and the rule calls below do nothing; rules are applied only when
            // imageRl already has RelativeLayout params.
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    as? RelativeLayout.LayoutParams
        } else {
            layoutParams = imageRl.layoutParams as? RelativeLayout.LayoutParams
        }
        // The opposite rule is removed as well, so a recycled holder last used for the other side
        // does not keep both alignments.
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParams?.removeRule(RelativeLayout.ALIGN_PARENT_START)
    }

    override fun initOther(chatMessageWrapper: ChatMessageWrapper) {
        super.initOther(chatMessageWrapper)
        val layoutParams: RelativeLayout.LayoutParams?
        if (imageRl.layoutParams == null) {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    as? RelativeLayout.LayoutParams
        } else {
            layoutParams = imageRl.layoutParams as? RelativeLayout.LayoutParams
        }
        // This mirrors initSelf: it aligns to the start and drops any end rule left from an
        // earlier bind.
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_START)
        layoutParams?.removeRule(RelativeLayout.ALIGN_PARENT_END)
    }

    fun resizeImageView(width: Int, height: Int) {
        val layoutParams = imageIv.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        // Reassigning the params makes the view pick up the new size and lay itself out again.
        imageIv.layoutParams = layoutParams ?: ViewGroup.LayoutParams(
                width,
                height
        )
    }

    fun loadPictureImage(url: String, width: Int, height: Int, token: String, type: Int) {
        msgRl.tag = token
        resizeImageView(width, height)
        // The custom target shows the bitmap itself and reveals imageIv, hides the spinner and
        // clears imageRl's background once the image arrives.
        val target = object : CustomViewTarget<ImageView, Bitmap>(imageIv) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                imageIv.setImageBitmap(resource)
                imageIv.visibility = View.VISIBLE
                loadingView.visibility = View.GONE
                imageRl.background = null
            }

            // Failure and clearing are ignored, so after a failed load the spinner and background
            // stay as they were.
            override fun onLoadFailed(errorDrawable: Drawable?) {}

            override fun onResourceCleared(placeholder: Drawable?) {}
        }
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(context.dip(20))))
                .into(target)
    }
}
