package com.dorvetor.petram.ui.components

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import com.bumptech.glide.request.RequestOptions
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.Glyph
import com.dorvetor.petram.util.GlideApp
import com.dorvetor.petram.util.convertDpToPixel
import com.google.android.material.card.MaterialCardView
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import jp.wasabeef.glide.transformations.ColorFilterTransformation

/**
 * Base of the rows a page's components become. It indents rows that sit inside a titled section
 * and holds the glyph and assignment highlight the rows share.
 */
abstract class ComponentItem(component: Component, context: Context?) : Item() {
    // PageFragmentAdapter marks a section's children before building them, so this is final here.
    private val indent = if (component.insideSection && context != null) convertDpToPixel(16F, context).toInt() else 0

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val itemView = viewHolder.itemView
        val params = itemView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Rows are recycled between sections and the page, so the inflated margin is kept in the
        // tag and the indent is always added to it, never to a previous indent.
        val margin = itemView.tag as? Int ?: params.marginStart.also { itemView.tag = it }
        params.marginStart = margin + indent
        itemView.layoutParams = params
    }

    /**
     * Draws the eye to the card an assignment task asks the user to tap: its background fades to
     * the highlight and back three times, ending on fromColor.
     */
    protected fun pulse(cardView: MaterialCardView, fromColor: String, highlightColor: String) {
        ValueAnimator.ofArgb(Color.parseColor(fromColor), Color.parseColor(highlightColor)).apply {
            duration = 600
            repeatCount = 5
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { cardView.setCardBackgroundColor(it.animatedValue as Int) }
            start()
        }
    }

    /**
     * Shows a glyph: its image URL tinted with the glyph's colour (or the theme's default glyph
     * colour), else its asset untinted, else the placeholder, which also shows while an image loads.
     */
    protected fun populateGlyph(activity: Activity?, glyph: Glyph?, icon: IconicsImageView, placeholder: IconicsDrawable) {
        val glyphUrl = glyph?.glyphUrl
        val asset = glyph?.asset
        if (glyphUrl != null) {
            val request = GlideApp.with(activity!!).load(glyphUrl.toString()).placeholder(placeholder)
            val tint = glyph?.color ?: Petram.config?.theme?.defaultGlyphColor
            if (tint != null) {
                request.apply(RequestOptions.bitmapTransform(ColorFilterTransformation(Color.parseColor(tint)))).into(icon)
            } else {
                request.into(icon)
            }
        } else if (asset != null) {
            GlideApp.with(icon).load(asset.assetURL().toString()).placeholder(placeholder).into(icon)
        } else {
            icon.icon = placeholder
        }
    }
}
