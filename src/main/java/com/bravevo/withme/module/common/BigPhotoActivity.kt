package com.bravevo.withme.module.common

import android.widget.ImageView
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseActivity
import com.bravevo.withme.util.UrlUtil
import com.bumptech.glide.Glide

/**
 * Shows one image over the whole screen; a tap closes it. Extras (see lookBigImage): "IMAGE_PATH"
 * the image, "USE_PLACE_HOLDER" whether "PLACE_HOLDER" (a drawable) shows while loading or when the
 * path is empty.
 */
class BigPhotoActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_big_photo

    override fun setupViews() {
        super.setupViews()
        val photoIv = findViewById<ImageView>(R.id.photoIv)
        val path = intent.getStringExtra("IMAGE_PATH") ?: ""
        val usePlaceHolder = intent.getBooleanExtra("USE_PLACE_HOLDER", true)
        val placeHolder = intent.getIntExtra("PLACE_HOLDER", 0)
        val showPlaceHolder = usePlaceHolder && placeHolder != 0
        if (path.isEmpty()) {
            if (showPlaceHolder) photoIv.setImageResource(placeHolder)
        } else {
            val request = Glide.with(this).load(UrlUtil.normalizeUrl(path))
            if (showPlaceHolder) {
                request.placeholder(placeHolder).into(photoIv)
            } else {
                request.into(photoIv)
            }
        }
        photoIv.setOnClickListener { finish() }
    }
}
