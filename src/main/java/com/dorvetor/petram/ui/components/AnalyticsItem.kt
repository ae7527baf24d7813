/*
 * Binds one analytics figure into the component_analytics row, on top of the indent that
 * ComponentItem.bind applies first.
 */
package com.dorvetor.petram.ui.components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.components.AnalyticsComponent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * Shows a figure: its title, the value large in the theme's secondary colour, and its caption when
 * it has one.
 */
class AnalyticsItem(private val component: AnalyticsComponent, context: Context?, activity: FragmentActivity?, attribution: Attribution? = null) : ComponentItem(component, context) {

    override fun getLayout(): Int {
        return R.layout.component_analytics
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Called first so the section indent is set from the stored original margin; skipping it
        // would leave a recycled row with the margin of its last use.
        super.bind(viewHolder, position)

        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text = component.title
        val value = viewHolder.itemView.findViewById<TextView>(R.id.tvValue)
        value.text = component.value
        // Petram.config must be set by now, and Color.parseColor throws on a malformed colour
        // string.
        value.setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
        val caption = viewHolder.itemView.findViewById<TextView>(R.id.tvCaption)
        caption.text = component.caption
        // Visibility is set both ways on every bind, so a recycled row never keeps another
        // figure's hidden caption.
        caption.visibility = if (component.caption == null) View.GONE else View.VISIBLE
    }
}
