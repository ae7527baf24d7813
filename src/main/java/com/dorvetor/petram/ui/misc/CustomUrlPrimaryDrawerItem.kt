package com.dorvetor.petram.ui.misc

import android.widget.ImageView
import com.mikepenz.materialdrawer.R
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem

/**
 * A primary drawer row whose icon is a glyph image loaded from a URL (through the
 * DrawerImageLoader) and tinted with the glyph colour.
 */
open class CustomUrlPrimaryDrawerItem : AbstractBadgeableDrawerItem<CustomUrlPrimaryDrawerItem>() {
    private var glyphColor: Int? = null

    fun withIcon(url: String): CustomUrlPrimaryDrawerItem = withIcon(ImageHolder(url))

    fun setGlyphColor(color: Int) {
        glyphColor = color
    }

    override fun bindView(viewHolder: ViewHolder, payloads: MutableList<Any?>) {
        super.bindView(viewHolder, payloads)
        glyphColor?.let { viewHolder.itemView.findViewById<ImageView>(R.id.material_drawer_icon).setColorFilter(it) }
    }

    // Rows are recycled for plain items too, which must not keep the tint.
    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        holder.itemView.findViewById<ImageView>(R.id.material_drawer_icon).clearColorFilter()
    }
}
