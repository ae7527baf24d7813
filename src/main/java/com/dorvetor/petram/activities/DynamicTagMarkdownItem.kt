/*
 * Shows a Markdown string as one Groupie row, rendered by a MarkyMark built once per item with
 * PetramFlavor and a Picasso-backed image loader.
 */
package com.dorvetor.petram.activities

import android.content.Context
import android.view.View
import com.dorvetor.petram.R
import com.dorvetor.petram.networking.PicassoImageLoader
import com.dorvetor.petram.util.markdown.PetramFlavor
import com.m2mobi.markymark.MarkyMark
import com.m2mobi.markymarkandroid.MarkyMarkAndroid
import com.m2mobi.markymarkandroid.MarkyMarkView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * The dynamic-tag action's description, in Markdown, above its tags.
 */
class DynamicTagMarkdownItem(private val markdown: String, context: Context?, activity: DynamicTagActivity?) : Item() {

    /**
     * Built at construction, so a null activity or context throws here rather than on bind, and
     * every bind reuses the same renderer.
     */
    private val markyMark: MarkyMark<View> = MarkyMarkAndroid.getMarkyMark(activity!!, PetramFlavor(), PicassoImageLoader(context!!))

    override fun getLayout(): Int = R.layout.item_dynamic_tag_markdown

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val markdownView = viewHolder.itemView.findViewById<MarkyMarkView>(R.id.markdownView)
        // Set on each bind, because a recycled row's view may still carry another item's renderer.
        markdownView.setMarkyMark(markyMark)
        markdownView.setMarkdown(markdown)
    }
}
