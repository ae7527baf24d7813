/*
 * A list row that shows a card section item's title and value and, when tapped, acts on that value
 * according to its item type. A URL opens through the app router, a phone number is dialled
 * through Dialer, and an email address opens an email chooser. Each of these three branches first
 * sets a sub type on the attribution, and then one cardActioned analytics event is sent. Any other
 * item type returns without doing anything.
 */
package com.dorvetor.petram.ui.cards

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Card
import com.dorvetor.petram.models.CardSectionItem
import com.dorvetor.petram.models.CardSectionItemType
import com.dorvetor.petram.ui.misc.Dialer
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * context and activity may be null. perform uses context!! for phone items and for tracking, so a
 * null context throws there. activity is passed on as it is, or used with ?. for email.
 */
class CardSectionActionableItem(
    private val item: CardSectionItem,
    private val card: Card,
    private val attribution: Attribution?,
    private var context: Context?,
    private var activity: FragmentActivity?) : Item() {

    override fun getLayout(): Int = R.layout.card_item_actionable

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.labelView).text = item.title
        viewHolder.itemView.findViewById<TextView>(R.id.valueView).text = item.value
        // The whole row is the tap target, not only the value text.
        viewHolder.itemView.setOnClickListener { perform() }
    }

    fun perform() {
        when (item.itemType) {
            CardSectionItemType.Url -> {
                // The sub type is written before the tracking call at the end of perform, which is
                // handed this same attribution object. When attribution is null, nothing is set.
                attribution?.subType = "WEB"
                Petram.router.web(activity, item.value)
            }
            CardSectionItemType.Phone -> {
                attribution?.subType = "PHONE"
                val dialer = Dialer(
                        item.value,
                        context!!,
                        activity
                )
                dialer.dial()
            }
            CardSectionItemType.Email -> {
                attribution?.subType = "EMAIL"
                val uri = Uri.fromParts("mailto", item.value, null)
                val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
                // If activity is null, no chooser opens, but the event below is still tracked.
                activity?.startActivity(Intent.createChooser(emailIntent, item.title))
            }
            else -> return
        }

        // Only the Url, Phone and Email branches reach this point; every other type has already
        // returned.
        Petram.analytics.track(
                AnalyticEvent.cardActioned(
                        context!!,
                        card,
                        attribution
                )
        )
    }
}
