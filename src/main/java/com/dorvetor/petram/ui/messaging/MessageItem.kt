/*
 * Binds one message into the item_message card of a Groupie list. The title and body go straight
 * into their text views, and the send date becomes a relative time. Tapping the card hands the
 * message to Petram.messaging.readMessage, and swiping is limited to the left.
 */
package com.dorvetor.petram.ui.messaging

import android.content.Context
import android.text.format.DateUtils
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper

import com.google.android.material.card.MaterialCardView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Message
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import java.util.Calendar

/**
 * The context must be non-null by the time the card is tapped, because the click handler unwraps
 * it with !!.
 */
class MessageItem(val message: Message, private var context: Context?, activity: AppCompatActivity?) : Item() {
    override fun getLayout(): Int {
        return R.layout.item_message
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val itemTitle = viewHolder.itemView.findViewById<TextView>(R.id.title)
        val itemBody = viewHolder.itemView.findViewById<TextView>(R.id.body)
        val itemPubDate = viewHolder.itemView.findViewById<TextView>(R.id.pubDate)

        itemTitle.text = message.title
        itemBody.text = message.body

        val nowTime: Long = Calendar.getInstance().timeInMillis
        // Minute resolution means a message sent 3 minutes 40 seconds ago reads "3 minutes ago".
        // The text is computed at bind time and only changes when the item is bound again.
        val minResolution: Long = DateUtils.MINUTE_IN_MILLIS

        itemPubDate.text = DateUtils.getRelativeTimeSpanString(message.sendDate.time, nowTime, minResolution)
        val cardView = viewHolder.itemView.findViewById<MaterialCardView>(R.id.cardView)

        cardView.setOnClickListener {
            Petram.messaging.readMessage(this.context!!, message)
        }
    }

    private var activity: FragmentActivity? = activity

    override fun getSwipeDirs(): Int {
        return ItemTouchHelper.LEFT
    }
}
