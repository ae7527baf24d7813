/*
 * Renders one parsed RSS article as a Groupie list card: title, publication date tinted with the
 * theme's secondary color, a shortened HTML description and an optional Picasso-loaded image.
 * Groupie calls getLayout and then bind for each position, and bind wires the card click to
 * articleClicked. The click either hands the article link to the app router or, when the article
 * carries content, shows that content in a WebView inside an alert dialog; only this click path
 * uses the stored context and activity.
 */
package com.dorvetor.petram.ui.misc

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.Html
import android.text.method.LinkMovementMethod
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.prof.rssparser.Article
import com.squareup.picasso.Picasso
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class RSSFeedItem(private val article: Article,
                  private var context: Context?,
                  private var activity: FragmentActivity?,
                  val attribution: Attribution? = null) : Item() {

    override fun getLayout(): Int {

        return R.layout.rss_feed_item
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)?.text = article.title

        viewHolder.itemView.findViewById<TextView>(R.id.tvDate)?.text = article.pubDate

        val description = article.description

        if (description == null) {

            viewHolder.itemView.findViewById<TextView>(R.id.tvBody)?.text = null

        } else {

            // Leading and trailing dots and commas are stripped before the ellipsis is appended,
            // so "Read more." becomes "Read more..." rather than "Read more....".
            val styledText = Html.fromHtml("${description.trim { it == '.' || it == ',' }}...", Html.FROM_HTML_MODE_COMPACT)

            viewHolder.itemView.findViewById<TextView>(R.id.tvBody)?.text = styledText
        }


        val imageURL: String? = article.image

        if (imageURL != null) {

            Picasso.get().load(imageURL)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.imageView))

        } else {

            // Resource 0 clears the drawable, so a reused card does not keep the previous
            // article's image.
            viewHolder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(0)

        }

        // Needs Petram.config set before binding; parseColor throws IllegalArgumentException if
        // the configured color string cannot be parsed.
        val color = Color.parseColor(Petram.config!!.theme.secondaryColor)

        viewHolder.itemView.findViewById<TextView>(R.id.tvDate).setTextColor(color)

        viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)?.setOnClickListener {

            articleClicked(article)
        }
    }

    private fun articleClicked(article: Article) {

        when {
            // Without content the link is opened through the router; if the link is null as well,
            // the tap does nothing.
            article.content == null -> article.link?.let { Petram.router.web(activity, it) }

            else -> showArticleContentDialog(article)

        }
    }

    private fun showArticleContentDialog(article: Article) {

        // The context passed to the constructor must still be non-null here, or this throws.
        val webView = WebView(this.context!!)

        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = WebChromeClient()

        // The CSS prefix keeps images within the dialog width at their own aspect ratio and lets
        // iframes size themselves.
        val data = "<style>img{display: inline; height: auto; max-width: 100%;} " +
                "</style>\n" +
                "<style>iframe{ height: auto; width: auto;}</style>\n" +
                "${article.content}"

        // With a null base URL and a null MIME type, the string is loaded as HTML from
        // about:blank.
        webView.loadDataWithBaseURL(null, data, null, "utf-8", null)

        val alertDialog = AlertDialog.Builder(this.context!!).create()

        alertDialog.setTitle(article.title)
        alertDialog.setView(webView)
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })

        article.link?.let {

            // The Website button is added only when the article has a link; it closes the dialog
            // before routing to that link.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Website", DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()

                Petram.router.web(activity, it)
            })

        }

        alertDialog.show()

        // The dialog has no message, so AlertController removes its message view: this is null.
        val textView = alertDialog.findViewById<TextView>(android.R.id.message)

        textView?.movementMethod = LinkMovementMethod.getInstance()
    }
}
