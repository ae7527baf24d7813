package com.dorvetor.petram.activities

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorvetor.petram.R
import com.dorvetor.petram.models.UserTag
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * One tag with a switch. Toggling sets tag.subscribed on the very object DynamicTagActivity
 * submits.
 */
class DynamicTagItem(private val tag: UserTag, context: Context?, activity: DynamicTagActivity?) : Item() {

    override fun getLayout(): Int = R.layout.item_dynamic_tag

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val subtitle = viewHolder.itemView.findViewById<TextView>(R.id.subtitle)
        val toggle = viewHolder.itemView.findViewById<SwitchCompat>(R.id.toggle)

        viewHolder.itemView.findViewById<TextView>(R.id.title).text = tag.name
        subtitle.text = tag.description
        subtitle.visibility = if (tag.description.isNullOrEmpty()) View.GONE else View.VISIBLE

        // The listener is removed first, so a recycled row's old listener doesn't see this state.
        toggle.setOnCheckedChangeListener(null)
        toggle.isChecked = tag.subscribed
        toggle.setOnCheckedChangeListener { _, checked -> tag.subscribed = checked }

        viewHolder.itemView.setOnClickListener { toggle.toggle() }
    }
}
