package com.dorvetor.petram

import android.content.Context
import com.dorvetor.petram.models.Message

/**
 * The inbox: received push messages, kept through Persistence. The list is read from storage on
 * first use (or by loadMessages) and every change is written back.
 */
class Messaging {
    private var stored: ArrayList<Message>? = null

    val messages: List<Message>
        get() = stored ?: Petram.context?.let { loadMessages(it) } ?: emptyList()

    fun loadMessages(context: Context): ArrayList<Message> {
        val loaded = Petram.storage.loadMessages(context)
        stored = loaded
        return loaded
    }

    /**
     * Puts a received message at the top of the inbox.
     */
    fun saveMessage(context: Context, message: Message) {
        val list = stored ?: loadMessages(context)
        list.add(0, message)
        Petram.storage.saveMessages(context, list)
    }

    fun readMessage(context: Context, message: Message) {
        message.markAsRead()
        save(context)
    }

    fun deleteMessage(context: Context, message: Message) {
        stored?.remove(message)
        save(context)
    }

    fun clearMessages(context: Context) {
        stored = ArrayList()
        Petram.storage.clearMessages(context)
    }

    /**
     * Forgets the messages in memory; Petram's cleanup clears the stored ones.
     */
    fun logout(context: Context) {
        stored = ArrayList()
    }

    private fun save(context: Context) {
        stored?.let { Petram.storage.saveMessages(context, it) }
    }
}
