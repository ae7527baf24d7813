package com.dorvetor.petram.ui.components

import android.content.Context
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.R
import com.dorvetor.petram.models.components.HTMLComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * Shows a component's HTML in a card.
 */
class HTMLItem(private val component: HTMLComponent, context: Context?, activity: FragmentActivity?) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        return R.layout.component_html
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)

        val webView = viewHolder.itemView.findViewById<WebView>(R.id.webView)
        webView.isVerticalScrollBarEnabled = false
        // Loaded on every bind, so a recycled web view switches to this component's markup.
        webView.loadDataWithBaseURL(null, component.html, "text/html", "utf-8", null)
    }
}
