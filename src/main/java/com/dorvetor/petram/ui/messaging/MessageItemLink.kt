/*
 * Shows a message that carries a link in the item_message_link card. It fills the title, body and
 * relative send time, and when message.link is present it also fills the link title, description
 * and icon. Tapping the card first marks the message read through Petram.messaging, then runs the
 * link, if there is one, with an Attribution built from the message ID. Icon colours come from the
 * Petram config theme, so Petram.config must be set before a linked message binds. Context and
 * activity must be non-null for the !! unwraps in the click and icon paths.
 */
package com.dorvetor.petram.ui.messaging

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper

import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Message
import com.dorvetor.petram.models.components.LinkComponent
import com.dorvetor.petram.models.components.LinkType
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import java.util.Calendar

class MessageItemLink(val message: Message, private var context: Context?, activity: AppCompatActivity?) : Item() {
    override fun getLayout(): Int {
        return R.layout.item_message_link
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val itemTitle = viewHolder.itemView.findViewById<TextView>(R.id.title)
        val itemBody = viewHolder.itemView.findViewById<TextView>(R.id.body)
        val itemPubDate = viewHolder.itemView.findViewById<TextView>(R.id.pubDate)

        itemTitle.text = message.title
        itemBody.text = message.body

        val nowTime: Long = Calendar.getInstance().timeInMillis
        val minResolution: Long = DateUtils.MINUTE_IN_MILLIS

        itemPubDate.text = DateUtils.getRelativeTimeSpanString(message.sendDate.time, nowTime, minResolution)

        // When message.link is null, updateLink is skipped and the link title, description and
        // icon views are not touched by this binding.
        val link = message.link
        if(link != null) {
            updateLink(link, viewHolder)
        }

        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)
        cardView.setOnClickListener {
            Petram.messaging.readMessage(this.context!!, message)
            // The link is read again at tap time instead of reusing the bound value, so the click
            // follows message.link as it is at that moment.
            val clickLink = message.link
            if(clickLink != null) {
                perform(viewHolder.itemView, clickLink)
            }
        }
    }

    private fun perform(view: View, link: LinkComponent) {
        // Only the message ID is attributed; the first two Attribution arguments are passed as
        // null.
        val attribution = Attribution(null, null, message.messageID)

        link.perform(this.context!!, this.activity!!, view, attribution)
    }

    private fun updateLink(link: LinkComponent, viewHolder: GroupieViewHolder) {
        val linkTitle = viewHolder.itemView.findViewById<TextView>(R.id.linkTitle)
        linkTitle.text = link.title
        val linkDescription = viewHolder.itemView.findViewById<TextView>(R.id.linkDescription)
        linkDescription.text = link.description
        updateIcon(link, viewHolder)
    }

    private fun updateIcon(link: LinkComponent, viewHolder: GroupieViewHolder) {
        // secondaryColor is the fallback, and a non-null defaultGlyphColor replaces it.
        // Color.parseColor throws IllegalArgumentException on a string it does not recognise, so
        // both theme values must be valid colour strings.
        var color = Color.parseColor(Petram.config!!.theme.secondaryColor)
        val defaultColor = Petram.config!!.theme.defaultGlyphColor
        if(defaultColor != null) {
            color = Color.parseColor(defaultColor)
        }

        // A null linkType and every LinkType except RSS get the same 24 dp link glyph; only RSS
        // gets the RSS glyph.
        if(link.linkType == null) {
            // The safe call on findViewById skips a layout without linkIcon, while a null activity
            // throws at the !!.
            viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            return
        }

        when(link.linkType) {
            LinkType.Menu -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            }
            LinkType.Page -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            }
            LinkType.Web -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            }
            LinkType.RSS -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_rss).color(color).sizeDp(24)
            }
            LinkType.SSO -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            }
            else -> {
                viewHolder.itemView.findViewById<IconicsImageView>(R.id.linkIcon)?.icon = IconicsDrawable(this.activity!!.applicationContext).icon(FontAwesome.Icon.faw_link).color(color).sizeDp(24)
            }
        }
    }

    /**
     * Passed to LinkComponent.perform and used for the icon's application context; it is set only
     * from the constructor argument.
     */
    private var activity: FragmentActivity? = activity

    override fun getSwipeDirs(): Int {
        return ItemTouchHelper.LEFT
    }
}
