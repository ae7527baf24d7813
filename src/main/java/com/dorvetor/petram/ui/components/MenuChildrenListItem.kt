/*
 * Binds one child-menu row: its title, background and text colours come from the Menu, and
 * populateGlyph chooses its icon. Tapping the row writes the menu id into the attribution
 * metadata, tracks an analytics event, and records an assignment action for the parent component.
 * It then asks the router to open the menu. The activity, the context and Petram.config are
 * dereferenced with !!, so all three must be non-null when the row binds or is tapped.
 */
package com.dorvetor.petram.ui.components

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.request.RequestOptions
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Glyph
import com.dorvetor.petram.models.Menu
import com.dorvetor.petram.models.components.MenuChildrenComponent
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.GlideApp
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import kotlinx.android.synthetic.main.menu_item_row.view.*

class MenuChildrenListItem(
    private val component: MenuChildrenComponent,
    val menu: Menu,
    private var context: Context?,
    private var activity: FragmentActivity?,
    val attribution: Attribution? = null
): Item() {

    override fun getLayout(): Int {
        return R.layout.menu_item_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.title.text = menu.title
        val iconImageView = viewHolder.itemView.icon
        menu.backgroundColor?.let {
            // Color.parseColor throws IllegalArgumentException on an unparseable string, so the
            // menu's colour strings must be valid colour values.
            viewHolder.itemView.main_layout.setBackgroundColor(Color.parseColor(it))
        } ?: run {
            // The transparent background and black text fallbacks also clear any colours left on a
            // recycled view.
            viewHolder.itemView.main_layout.setBackgroundColor(Color.TRANSPARENT)
        }
        menu.textColor?.let {
            viewHolder.itemView.title.setTextColor(Color.parseColor(it))
        } ?: run {
            viewHolder.itemView.title.setTextColor(Color.BLACK)
        }

        // This folder drawable, tinted with the theme glyph colour, is the placeholder while an
        // image loads. It is also the final icon when the glyph has neither a URL nor an asset.
        val folder = IconicsDrawable(activity!!.applicationContext)
            .icon(FontAwesome.Icon.faw_folder)
            .color(Color.parseColor(Petram.config!!.theme.glyphColor())).sizeDp(24)
        // A menu without a glyph passes null, which sends populateGlyph straight to the folder
        // icon.
        menu.glyph?.let {
            populateGlyph(activity!!, it, viewHolder.itemView.icon, folder)
        } ?: run {
            populateGlyph(activity!!, null, viewHolder.itemView.icon, folder)
        }
        viewHolder.itemView.setOnClickListener {
            // A tap tracks this row's menu. Nothing is written when attribution or its metadata is
            // null.
            attribution?.metadata?.put("selected_menu_id", menu.id)
            Petram.analytics.track(AnalyticEvent.componentActioned(context!!, component, attribution))
            Petram.assignments.componentActioned(this.activity!!, component.id)
            // If the router returns false, an error snackbar is anchored to this row instead.
            if (!Petram.router.menu(this.activity, null, menu, true, attribution)) {
                IconSnackBar.error(this.context!!,"Failed to locate ${menu.title} page", this.activity!!.resources, viewHolder.itemView).show()
            }
        }
    }

    // Picks the icon source in priority order: the glyph URL first, then the glyph asset, then the
    // placeholder itself.
    private fun populateGlyph(activity: Activity, glyph: Glyph?, icon: IconicsImageView, placeHolder: IconicsDrawable) {
        val fallbackColor = Color.parseColor(Petram.config!!.theme.glyphColor())
        // A glyph whose color is "#FF0000" tints red. A null glyph, or a glyph with a null color,
        // falls back to the theme glyph colour.
        val updatedTint = glyph?.let {  g -> g.color?.let { Color.parseColor(it)} ?: fallbackColor} ?: fallbackColor
        icon.setColorFilter(updatedTint, PorterDuff.Mode.SRC_ATOP)
        // A remote glyph image is tinted with the glyph colour
        val urlTarget = (glyph?.takeIf { it.glyphUrl != null })?.glyphUrl?.let {
            GlideApp.with(activity).load(it.toString())
                    .placeholder(placeHolder).apply(RequestOptions.bitmapTransform(ColorFilterTransformation(updatedTint))).into(icon)
        }

        // A non-null target means Glide has already started loading the URL, so nothing else
        // happens. The asset and placeholder path runs only when there is no URL.
        urlTarget?.let {

        } ?: run {
            // Without a URL, the filter set above is replaced by the glyph's own colour when it
            // has one, or cleared otherwise.
            glyph?.color?.let { icon.setColorFilter(Color.parseColor(it), PorterDuff.Mode.SRC_ATOP) } ?: icon.clearColorFilter()
            val assetTarget = glyph?.asset?.let {
                GlideApp.with(icon).load((it.assetURL()).toString()).placeholder(placeHolder)
                    .into(icon)
            }
            assetTarget?.let {} ?: run {
                // With neither a URL nor an asset, the folder drawable is shown directly.
                icon.setIcon(placeHolder)
            }
        }
    }
}
