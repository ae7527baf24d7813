/*
 * Builds an inbox message from a Firebase push data map, which must hold title, body and
 * message_id. It parses an optional UTC send_date and decodes an optional JSON link into a
 * LinkComponent with one shared Gson. read starts false and only markAsRead can set it, with no
 * way to clear it.
 */
package com.dorvetor.petram.models

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.dorvetor.petram.models.components.LinkComponent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

data class Message(var messageID: String = "", var identifier: String = "", var deliveryTime: Long = 0, var title: String = "", var body: String = "", var link: LinkComponent? = null, var sendDate: Date) {
        var read = false
            private set

        companion object {
        val gson: Gson by lazy {
            Gson()
        }
        fun new(remote: RemoteMessage): Message? {
            val title = remote.data.get("title")
            val body = remote.data.get("body")
            val messageId = remote.data.get("message_id")
            if (title.isNullOrEmpty() || body.isNullOrEmpty() || messageId.isNullOrEmpty()) {
                return null
            }
            var sendDate: Date = Date()
            remote.data.get("send_date")?.let {
                try {
                    // Expects for example "2021-05-01T12:00:00.000Z". On failure sendDate stays at
                    // the time of construction.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sendDate = sdf.parse(it) ?: sendDate
                } catch (e: java.lang.Exception) {
                    // keep the current date when send_date can't be parsed
                }
            }
            val linkString = remote.data.get("link")
            val link: LinkComponent? = linkString?.let {
                try {
                    // A link that isn't valid JSON gives a null link instead of failing the
                    // message.
                    gson.fromJson(linkString, LinkComponent::class.java)
                } catch (e: java.lang.Exception) {
                    null
                }
            }
            return Message(messageId, remote.messageId!!, remote.sentTime, title, body, link, sendDate)
        }
    }
    /**
     * read is declared outside the constructor, so it isn't part of hashCode. The id therefore
     * survives markAsRead, but messages with equal fields share an id.
     */
    fun id(): Int {
        return hashCode()
    }

    fun markAsRead() {
        this.read = true
    }
}
