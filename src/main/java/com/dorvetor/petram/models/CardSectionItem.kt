/*
 * One titled value; its itemType tells whether it can be acted on.
 */
package com.dorvetor.petram.models

import java.io.Serializable

class CardSectionItem(val title: String, val itemType: CardSectionItemType, val value: String) : Serializable
