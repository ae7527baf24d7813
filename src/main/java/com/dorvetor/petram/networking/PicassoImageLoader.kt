package com.dorvetor.petram.networking

import android.content.Context
import android.widget.ImageView
import com.m2mobi.markymarkandroid.ImageLoader
import com.squareup.picasso.Picasso

/**
 * Loads the images of rendered Markdown through the shared Picasso instance.
 */
class PicassoImageLoader(context: Context) : ImageLoader {
    override fun loadImage(imageView: ImageView, url: String) {
        Picasso.get().load(url).into(imageView)
    }
}
