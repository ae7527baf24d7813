package com.dorvetor.petram.models

/**
 * Url, Phone and Email values can be acted on; the others are shown only.
 */
enum class CardSectionItemType {
    String,
    Number,
    Date,
    Url,
    Phone,
    Email
}
