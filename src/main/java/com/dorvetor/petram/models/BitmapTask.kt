package com.dorvetor.petram.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Renders HTML off screen at the given width, as tall as its content, and hands the bitmap to the
 * callback once the page has loaded. Runs on the main thread, as WebView requires.
 */
class BitmapTask(private val context: Context, private val html: String, private val width: Int, private val callback: Callback) {
    fun interface Callback {
        fun onBitmap(bitmap: Bitmap)
    }

    fun execute() {
        WebView.enableSlowWholeDocumentDraw()
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val height = view.measuredHeight.coerceAtLeast(1)
                view.layout(0, 0, width, height)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                callback.onBitmap(bitmap)
            }
        }
        webView.layout(0, 0, width, 1)
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
