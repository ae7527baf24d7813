package com.dorvetor.petram.ui.misc

import androidx.lifecycle.ViewModel
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Card

/**
 * Keeps the shown card for CardDetailFragment, so the share retried after a permission grant finds
 * it.
 */
class CardDetailViewModel : ViewModel() {
    var card: Card? = null
        private set
    private var attribution: Attribution? = null

    fun setCard(card: Card) {
        this.card = card
    }

    fun setAttribution(attribution: Attribution?) {
        this.attribution = attribution
    }
}
