/*
 * A titled group of card items; CardDetailAdapter gives each item a row.
 */
package com.dorvetor.petram.models

import java.io.Serializable

class CardSection(val title: String, val items: List<CardSectionItem>) : Serializable
