package com.dorvetor.petram.util

import android.app.Activity
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Entry point for Glide requests, written by hand in place of the class Glide's annotation
 * processor would generate; each request goes to Glide's default request manager.
 */
object GlideApp {
    fun with(activity: Activity): RequestManager = Glide.with(activity)

    fun with(view: View): RequestManager = Glide.with(view)
}
