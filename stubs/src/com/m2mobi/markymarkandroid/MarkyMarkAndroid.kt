// Stand-in for MarkyMark-Android (com.m2mobi.markymarkandroid), which no registry here serves:
// Markdown is parsed with commonmark; each top-level block becomes a view, an image alone in its
// paragraph an ImageView filled by the ImageLoader, any other block a TextView of its HTML
// (through Html.fromHtml).
package com.m2mobi.markymarkandroid

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.m2mobi.markymark.Flavor
import com.m2mobi.markymark.MarkyMark
import org.commonmark.node.Image
import org.commonmark.node.Paragraph
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** Loads the image at url into imageView. */
interface ImageLoader {
    fun loadImage(imageView: ImageView, url: String)
}

object MarkyMarkAndroid {
    @JvmStatic
    fun getMarkyMark(context: Context, flavor: Flavor, imageLoader: ImageLoader): MarkyMark<View> {
        val parser = Parser.builder().extensions(flavor.getExtensions()).build()
        val renderer = HtmlRenderer.builder().extensions(flavor.getExtensions()).build()
        return object : MarkyMark<View> {
            override fun parseMarkdown(markdown: String): List<View> {
                val views = mutableListOf<View>()
                var block = parser.parse(markdown).firstChild
                while (block != null) {
                    val image = (block as? Paragraph)?.firstChild as? Image
                    if (image != null && image.next == null) {
                        val imageView = ImageView(context)
                        imageView.adjustViewBounds = true
                        imageLoader.loadImage(imageView, image.destination)
                        views.add(imageView)
                    } else {
                        val html = renderer.render(block)
                        val textView = TextView(context)
                        textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).trim()
                        // Only a block with links takes taps, so elsewhere a tap reaches the row.
                        if ("<a " in html) textView.movementMethod = LinkMovementMethod.getInstance()
                        views.add(textView)
                    }
                    block = block.next
                }
                return views
            }
        }
    }
}

/** A vertical list of the views its MarkyMark makes from the Markdown it is given. */
class MarkyMarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private lateinit var markyMark: MarkyMark<View>

    init {
        orientation = VERTICAL
    }

    fun setMarkyMark(markyMark: MarkyMark<View>) {
        this.markyMark = markyMark
    }

    fun setMarkdown(markdown: String?) {
        removeAllViews()
        markyMark.parseMarkdown(markdown ?: "").forEach { addView(it) }
    }
}
