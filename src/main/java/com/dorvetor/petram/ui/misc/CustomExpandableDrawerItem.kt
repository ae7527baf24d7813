package com.dorvetor.petram.ui.misc

import android.widget.ImageView
import com.mikepenz.materialdrawer.R
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem

/**
 * An expandable drawer row with a glyph image loaded from a URL. A tap on the row is an ordinary
 * drawer click; only the arrow expands or collapses, through the arrow listener.
 */
class CustomExpandableDrawerItem : ExpandableDrawerItem() {
    interface ArrowOnClickListener {
        fun onClick(item: CustomExpandableDrawerItem)
    }

    private var glyphColor: Int? = null
    private var onArrowClickListener: ArrowOnClickListener? = null

    override fun withName(name: String?): CustomExpandableDrawerItem = apply { super.withName(name) }

    fun withIcon(url: String): CustomExpandableDrawerItem = apply { withIcon(ImageHolder(url)) }

    fun withOnArrowClickListener(listener: ArrowOnClickListener): CustomExpandableDrawerItem = apply {
        onArrowClickListener = listener
    }

    fun setGlyphColor(color: Int) {
        glyphColor = color
    }

    override fun isAutoExpanding(): Boolean = false

    override fun bindView(viewHolder: ViewHolder, payloads: MutableList<Any?>) {
        super.bindView(viewHolder, payloads)
        val icon = viewHolder.itemView.findViewById<ImageView>(R.id.material_drawer_icon)
        glyphColor?.let { icon.setColorFilter(it) } ?: icon.clearColorFilter()
        viewHolder.arrow.setOnClickListener { onArrowClickListener?.onClick(this) }
    }
}
