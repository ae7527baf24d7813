package com.dorvetor.petram.adapters

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Card
import com.dorvetor.petram.models.components.CardComponent
import com.dorvetor.petram.ui.cards.CardSectionActionableItem
import com.dorvetor.petram.ui.components.CardComponentItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * The card itself (in detail mode, so a tap doesn't open this screen again), then one row per
 * item of each of its sections.
 */
class CardDetailAdapter(card: Card, attribution: Attribution?, context: Context?, activity: FragmentActivity?) : GroupAdapter<GroupieViewHolder>() {
    init {
        val component = CardComponent(card.cardId, card.name, "Card", card.cardId, card.templateId)
        add(CardComponentItem(component, context, activity, attribution, true))
        for (section in card.sections) {
            for (item in section.items) {
                add(CardSectionActionableItem(item, card, attribution, context, activity))
            }
        }
    }
}
