/*
 * Exercises push messaging on a Robolectric device: new push tokens handed to MessagingService,
 * incoming pushes that are stored and notified, notifications that open the inbox, the inbox
 * screen, and the badge and Inbox components. Each test drives a fresh Device through taps and
 * typing. Results are checked in three places: the visible views, the messages stored through
 * Petram.storage, and what the server recorded. The helpers push, signIn, stored, rows and text
 * wrap the steps the tests repeat, and tearDown stops the device after every test.
 */
package com.dorvetor.petram

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorvetor.petram.activities.InboxActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J12: push tokens, push messages, their notifications, the inbox and the Inbox component. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class InboxTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Device and no device
     * state carries over between tests.
     */
    private val device = Device()

    /**
     * Runs after every test, whether it passes or fails, so the device is stopped even when an
     * assertion throws.
     */
    @After
    fun tearDown() = device.stop()

    /**
     * Some pushes carry this link JSON. Its pageId resources leads to the page the tests later see
     * titled Resources, and its title is the text the inbox shows under the message.
     */
    private val pageLink = """{"linkType":"Page","title":"See resources","pageId":"resources"}"""

    /**
     * Builds the push data from message_id, title and a body derived from the title, and adds a
     * link key only when link is non-null. For example, push("msg-2", "Canteen menu") sends three
     * keys with body "About Canteen menu".
     */
    private fun push(id: String, title: String, link: String? = null) =
        device.push(mapOf("message_id" to id, "title" to title, "body" to "About $title") + (link?.let { mapOf("link" to it) } ?: emptyMap()))

    /**
     * Signs in as jane from home's loginButton. The final Not Now declines the offer shown after
     * sign-in, so later steps start from home.
     */
    private fun signIn() {
        device.tap("loginButton")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("Not Now")
    }

    /**
     * Messages persisted for the app, which the tests expect newest first: msg-2 before msg-1.
     */
    private fun stored() = Petram.storage.loadMessages(device.app)
    /**
     * The action bar title of the top activity, or null when that activity has no support action
     * bar.
     */
    private fun titleShown() = (device.top as AppCompatActivity).supportActionBar?.title?.toString()
    /**
     * Inbox rows in screen order: the text of every TextView whose id name is title.
     */
    private fun rows() = device.views().filter { device.idName(it) == "title" }.map { (it as TextView).text.toString() }
    /**
     * The first view with this id name as a TextView, or null when none is shown. The badge test
     * uses null to tell that the badge is hidden.
     */
    private fun text(id: String) = device.views().firstOrNull { device.idName(it) == id } as TextView?

    @Test
    fun aNewPushTokenIsStoredAndRegisteredAtTheNextLaunchOrSignIn() {
        device.launch()
        // A token that arrives before sign-in is stored, but the restart does not register it.
        // Only the later sign-in registers it, under jane's user id.
        Robolectric.setupService(MessagingService::class.java).onNewToken("push-old")
        device.restart()
        assertTrue(device.server.pushTokens.isEmpty())
        signIn()
        assertEquals("u-jane", device.server.pushTokens["push-old"]!!["user_id"].asString)

        // A token refreshed while signed in is saved at once, but the server has no entry for it
        // yet.
        Robolectric.setupService(MessagingService::class.java).onNewToken("push-new")
        assertEquals("push-new", Petram.storage.loadMessagingToken(device.app))
        assertNull(device.server.pushTokens["push-new"])

        // The next launch registers the newest token for the signed-in user, marked enabled.
        device.restart()
        val registered = device.server.pushTokens["push-new"]!!
        assertEquals("u-jane", registered["user_id"].asString)
        assertTrue(registered["enabled"].asBoolean)
    }

    @Test
    fun aPushIsStoredNotifiedAndItsNotificationOpensTheInboxAtThatMessageAndItsLink() {
        device.launch()
        // The pushes arrive as msg-1 then msg-2, and storage lists them in reverse order.
        push("msg-1", "Benefits open", pageLink)
        push("msg-2", "Canteen menu")

        assertEquals(listOf("msg-2", "msg-1"), stored().map { it.messageID })
        val shown = device.notifications()
        // Titles are compared as a set, so the order of the notifications does not matter. For the
        // same reason, the one to open is looked up by title rather than by position.
        assertEquals(setOf("Benefits open", "Canteen menu"), shown.map { it.extras.getString("android.title") }.toSet())

        // Opening msg-1's notification goes straight to its link's page and marks only msg-1 read.
        // msg-2 is first in storage and stays unread, which gives false, true.
        device.openNotification(shown.indexOfFirst { it.extras.getString("android.title") == "Benefits open" })
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertEquals("Resources", titleShown())
        assertEquals(listOf(false, true), stored().map { it.read })
    }

    @Test
    fun theInboxListsMessagesAndATapReadsOneAndPerformsItsLink() {
        device.launch()
        push("msg-1", "Benefits open", pageLink)
        push("msg-2", "Canteen menu")
        signIn()
        device.tap("tvInbox")
        assertEquals(InboxActivity::class.java, device.top?.javaClass)
        // Rows are listed newest first, the same order as storage.
        assertEquals(listOf("Canteen menu", "Benefits open"), rows())
        // The link title appears in the linked message's row.
        assertTrue(device.find("See resources") != null)

        // Tapping a message without a link marks it read but stays in the inbox. Tapping the
        // linked one then opens Resources, which leaves both messages read.
        device.tap("Canteen menu")
        assertEquals(InboxActivity::class.java, device.top?.javaClass)
        device.tap("Benefits open")
        assertEquals("Resources", titleShown())
        assertEquals(listOf(true, true), stored().map { it.read })
    }

    @Test
    fun aSwipeDeletesOneMessageTheTrashDeletesAllAndAnEmptyInboxSaysSoEvenFromANotification() {
        device.launch()
        push("msg-1", "Benefits open", pageLink)
        push("msg-2", "Canteen menu")
        push("msg-3", "Town hall")
        signIn()
        device.tap("tvInbox")

        // swipeLeft reports whether it found the row. A swipe removes both the row and the stored
        // message, and the others keep their order.
        assertTrue(device.swipeLeft("Canteen menu"))
        assertEquals(listOf("Town hall", "Benefits open"), rows())
        assertEquals(listOf("msg-3", "msg-1"), stored().map { it.messageID })

        // The trash button clears every row and every stored message.
        device.tap("trashButton")
        assertEquals(emptyList<String>(), rows())
        assertTrue(stored().isEmpty())

        // The notification of a message since deleted opens the inbox, empty, and nothing else.
        device.openNotification(0)
        assertEquals(InboxActivity::class.java, device.top?.javaClass)
        assertTrue(device.find("You have no messages.") != null)
    }

    @Test
    fun theInboxComponentCountsUnreadMessagesAndHidesWhenAllAreReadIfSoConfigured() {
        device.launch()
        push("msg-1", "Benefits open", pageLink)
        push("msg-2", "Canteen menu")
        signIn()
        // The badge counts unread messages: two pushes with none read gives 2.
        assertEquals("2", text("tvInboxBadge")?.text?.toString())

        device.tap("tvInbox")
        // Reading one message and restarting rebuilds home with a count of 1. The restart shows
        // the sign-in offer again, hence the Not Now.
        device.tap("Canteen menu")
        device.restart()
        device.tap("Not Now")
        assertEquals("1", text("tvInboxBadge")?.text?.toString())
        // The Health page, reached through the Benefits menu, carries an Inbox component. It still
        // shows as Health messages while one message is unread.
        device.tap("Benefits")
        device.tap("Health")
        assertTrue(device.find("Health messages") != null)

        device.tap("tvInbox")
        // Once the last unread message is read, the restarted home has no tvInboxBadge view at
        // all. Health still opens, but its Inbox component is hidden.
        device.tap("Benefits open")
        device.restart()
        device.tap("Not Now")
        assertNull(text("tvInboxBadge"))
        device.tap("Benefits")
        device.tap("Health")
        assertEquals("Health", titleShown())
        assertFalse(device.find("Health messages") != null)
    }

    @Test
    fun aPushWithoutTitleBodyOrIdIsDroppedAndABadLinkOrDateStillKeepsTheMessage() {
        device.launch()
        // A push without message_id is dropped.
        device.push(mapOf("title" to "No id", "body" to "Dropped"))
        // A push with an empty title is also dropped.
        device.push(mapOf("message_id" to "msg-0", "title" to "", "body" to "Dropped"))
        // A link that is not JSON, or a send_date that cannot be parsed, does not drop the
        // message; the message is kept with a null link.
        device.push(mapOf("message_id" to "msg-1", "title" to "Kept", "body" to "Body", "link" to "{not json", "send_date" to "yesterday"))
        // An ISO-8601 UTC send_date is kept as its epoch milliseconds, which the last assertion
        // checks.
        device.push(mapOf("message_id" to "msg-2", "title" to "Dated", "body" to "Body", "send_date" to "2021-05-01T12:00:00.000Z"))

        // Only the two kept pushes raise notifications.
        assertEquals(2, device.notifications().size)
        val messages = stored()
        assertEquals(listOf("msg-2", "msg-1"), messages.map { it.messageID })
        assertNull(messages[1].link)
        assertEquals(1619870400000L, messages[0].sendDate.time)
    }
}
