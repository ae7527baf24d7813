package com.dorvetor.petram.models.components

import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.Card
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

/**
 * Shows the application's card with this cardId and templateId.
 */
class CardComponent(id: String, name: String, type: String, val cardId: String, val templateId: String) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Card
    }

    /**
     * True when the application holds the card and it is visible.
     */
    fun cardAvailable(): Boolean = Petram.application?.cardFor(cardId, templateId)?.visible ?: false

    companion object {
        /**
         * Points at Card.testCard()'s ids.
         */
        fun testCard(): CardComponent {
            val card = Card.testCard()
            return CardComponent("test-card", "Test Card", "Card", card.cardId, card.templateId)
        }
    }
}
