/*
 * Shows the locally stored messages in a list where swiping a row deletes it, and a trash button
 * clears them all. Messages are loaded into Petram.messaging first, and that shared list drives
 * the empty check, the list items and deep-link lookup. populateMessages fills the adapter once
 * and attaches the swipe handler. A "message_id" extra then opens that message's link after the
 * list is built.
 */
package com.dorvetor.petram.activities

import android.graphics.Color
import android.os.Bundle
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.decoration.SwipeTouchCallback
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.ui.messaging.MessageItem
import com.dorvetor.petram.ui.messaging.MessageItemLink
import com.mikepenz.iconics.view.IconicsButton
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

class InboxActivity : BaseActivity() {

    /**
     * Holds one item per stored message; swipes and the trash button remove items from it
     * directly.
     */
    private val adapter = GroupAdapter<GroupieViewHolder>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inbox)

        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar)
                .setTitleTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))

        setupStatusAndToolbar(findViewById<Toolbar>(R.id.toolbar))
        setupMenu(savedInstanceState, findViewById<Toolbar>(R.id.toolbar))

        this.supportActionBar?.setTitle(R.string.navigation_title_inbox)

        // Must run before reading messages, because the empty check and populateMessages read
        // Petram.messaging.messages.
        Petram.messaging.loadMessages(applicationContext)

        if (Petram.messaging.messages.isEmpty()) {
            // With no messages the flipper advances, and the list, adapter and swipe handler are
            // never set up.
            findViewById<ViewFlipper>(R.id.flipper).showNext()
        } else {
            findViewById<ViewFlipper>(R.id.flipper).showPrevious()
            populateMessages()
        }

        findViewById<IconicsButton>(R.id.trashButton)
                .setTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))

        findViewById<IconicsButton>(R.id.trashButton).setOnClickListener {
            // Clears both the stored messages and the on-screen items.
            Petram.messaging.clearMessages(applicationContext)
            adapter.clear()
        }

        val bundle = intent.extras

        bundle?.let {
            it.getString("message_id")?.let { messageID ->
                handleDeepLink(messageID)
            }
        }

    }

    /**
     * Looks up the first message with a matching ID and does nothing if none matches. A match is
     * marked read, and its link, if any, runs with an Attribution that carries only the message
     * ID.
     */
    private fun handleDeepLink(messageID: String) {
        val message = Petram.messaging.messages.firstOrNull { it.messageID == messageID }
        if (message != null) {
            Petram.messaging.readMessage(applicationContext, message)
            val attribution = Attribution(null, null, message.messageID)
            message.link?.perform(
                    applicationContext, this@InboxActivity, window.decorView.rootView, attribution)
        }
    }

    private fun populateMessages() {
        // Keeps store order; a message with a link becomes MessageItemLink, otherwise MessageItem.
        for (message in Petram.messaging.messages) {
            if (message.link != null) {
                val item = MessageItemLink(message, applicationContext, this@InboxActivity)
                adapter.add(item)
            } else {
                val item = MessageItem(message, applicationContext, this@InboxActivity)
                adapter.add(item)
            }
        }

        val swipeCallback = object : SwipeTouchCallback(Color.GRAY) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Reads the item at the swiped row, deletes its message from the store if it is
                // either message item type, then removes it from the adapter.
                val position = viewHolder.adapterPosition
                val item = adapter.getItem(position)
                if (item is MessageItem) {
                    Petram.messaging.deleteMessage(applicationContext, item.message)
                } else if (item is MessageItemLink) {
                    Petram.messaging.deleteMessage(applicationContext, item.message)
                }
                adapter.remove(item)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                // Returning false turns off drag reordering, so the callback only handles swipes.
                return false
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.listView))

        val linearLayoutManager = LinearLayoutManager(applicationContext)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.listView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.listView).adapter = adapter
    }
}
