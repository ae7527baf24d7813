/*
 * Models a card with ids, a name, an aspect-ratio string, HTML for the front, an optional back, a
 * visibility flag and titled sections of typed items. The companion's testCard builds a fixed
 * sample card. hasBack reports whether there is a back side. image renders only the front through
 * BitmapTask and hands the resulting Bitmap to the caller's callback.
 */
package com.dorvetor.petram.models

import android.content.Context
import android.graphics.Bitmap
import java.io.Serializable

/**
 * Only visible can change after construction. Java serialization of a Card works only if
 * CardSection and its items are serializable too.
 */
class Card(val templateId: String, val cardId: String, val name: String, val aspectRatio: String, val front: String, val back: String?, var visible: Boolean = true, val sections: List<CardSection>): Serializable {
    companion object {
        /**
         * Builds two sections of nine items each: phone, date, URL, string and number, then the
         * same email item four times.
         */
        fun testCard(): Card {
            return Card(
                    templateId = "a",
                    cardId = "a",
                    name = "Test Card 1",
                    aspectRatio = "16:9",
                    front = "<body style=\"margin: 0; padding: 0\"><div style=\"background: red; margin: 0;\">Hello World!</div></body>",
                    back = "html back",
                    visible = true,
                    sections = listOf(
                        CardSection(
                            title = "Test Section",
                        items = listOf(
                            CardSectionItem("Test Phone", CardSectionItemType.Phone, "555-555-0100"),
                            CardSectionItem("Test Date", CardSectionItemType.Date, "2021-05-01"),
                            CardSectionItem("Test URL", CardSectionItemType.Url, "https://www.google.com"),
                            CardSectionItem("Test String", CardSectionItemType.String, "Text"),
                            CardSectionItem("Test Number", CardSectionItemType.Number, "100"),
                            CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                            CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                            CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                            CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example")
                    )),
                    CardSection(
                    title = "Test Section 2",
                    items = listOf(
                    CardSectionItem("Test Phone", CardSectionItemType.Phone, "555-555-0100"),
                    CardSectionItem("Test Date", CardSectionItemType.Date, "2021-05-01"),
                    CardSectionItem("Test URL", CardSectionItemType.Url, "https://www.google.com"),
                    CardSectionItem("Test String", CardSectionItemType.String, "Text"),
                    CardSectionItem("Test Number", CardSectionItemType.Number, "100"),
                    CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                    CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                    CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example"),
                    CardSectionItem("Test Email", CardSectionItemType.Email, "tester@mail.example")
            )))
            )
        }
    }

    /**
     * A null back and an empty string both count as having no back.
     */
    fun hasBack(): Boolean = !back.isNullOrEmpty()

    /**
     * Wraps the caller's lambda in a BitmapTask.Callback, passes the front HTML with the fixed
     * value 1600, and never uses back.
     */
    fun image(context: Context, callback: (Bitmap) -> Unit) {
        val task = BitmapTask(context, front, 1600,
            BitmapTask.Callback { callback(it) }
        )
        task.execute()
    }

}
