/*
 * Taps each kind of component on the home page and its menus and checks the result: the intent
 * started for another app, the screen opened, or the message shown. opened() pops the last outside
 * intent, unwrapping a chooser, and renders it as its action followed by its data or type, so each
 * check uses up the intent it reads. Signed out, the SSO and assignment links answer with
 * messages; signed in, they open. Later tests cover expanding text and sections, the menu list and
 * carousel with their tracked taps, and a card that flips and shares.
 */
package com.dorvetor.petram

import android.content.Intent
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.activities.AssignmentDetailActivity
import com.dorvetor.petram.activities.CardDetailActivity
import com.dorvetor.petram.activities.RSSFeedActivity
import com.dorvetor.petram.device.Device
import com.dorvetor.petram.models.components.LinkComponent
import com.dorvetor.petram.models.components.LinkType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4 component taps, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ComponentTapsTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun shows(text: String) = device.views().any { (it as? TextView)?.text?.contains(text) == true }

    /** The intent the app last started for another app, as "action data" (a chooser's: its target's). */
    private fun opened(): String {
        // removeLast() means two checks in a row read two different intents, and an empty list
        // throws rather than matching an older intent.
        val intent = device.outside.removeLast()
        // A chooser carries the real intent in EXTRA_INTENT, and that inner intent is the one
        // compared.
        val target = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else intent
        // Falls back to the MIME type when there is no data, as for the calendar event, which
        // renders as its action and then its type.
        return "${target.action} ${target.dataString ?: target.type}"
    }

    private fun title() = device.top?.title?.toString()

    @Test
    fun linksOpenByTheirType() {
        device.launch()
        device.tap("Company website")
        assertEquals("android.intent.action.VIEW https://www.example.com", opened())
        // A web link without its address says so.
        LinkComponent("c-broken", "Broken", "Link", LinkType.Web, "Broken", null, null, null, null, null, null, null, null, null, null, false, null, null, null)
            .perform(device.top!!, device.top!!, device.find("main_layout")!!, null)
        // perform() is called directly on a web link without an address, and settle() lets its
        // failure message appear.
        device.settle()
        assertTrue(shows("Unable to open link, please try again"))
        device.tap("Resources")
        assertEquals("Resources", title())
        device.back()
        assertTrue(device.scrollTo("Wellbeing survey") && device.tap("Wellbeing survey"))
        // Signed out, the survey address carries the user id public.
        assertEquals("android.intent.action.VIEW ${device.server.baseURL}surveys/wellbeing?user_id=public", opened())
        // Signed out, the SSO and assignment links say what is wrong.
        device.tap("HR portal")
        assertTrue(shows("You must be logged in to access this resource."))
        assertTrue(device.scrollTo("Safety training") && device.tap("Safety training"))
        assertTrue(shows("Unable to locate assignment"))
        device.scrollTo("Company news")
        device.tap("Company news")
        assertEquals(RSSFeedActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun signedInSsoActionAndAssignmentLinksOpen() {
        device.launch()
        device.tap("loginButton")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("Not Now")
        assertTrue(device.scrollTo("HR portal") && device.tap("HR portal"))
        device.settle(quietMillis = 1500) // the token, then the address
        assertEquals("android.intent.action.VIEW https://portal.example.com/home", opened())
        assertTrue(device.scrollTo("Acknowledge the safety policy") && device.tap("Acknowledge the safety policy"))
        assertTrue(shows("I accept"))
        device.back()
        assertTrue(device.scrollTo("Safety training") && device.tap("Safety training"))
        assertEquals(AssignmentDetailActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun imageFileEmailContactAndCalendarOpenTheirApps() {
        device.launch()
        device.tap("Resources")
        device.tap("Employee handbook")
        // A file link opens through a viewer address, with the file's full URL encoded as its url
        // parameter.
        assertEquals("android.intent.action.VIEW https://docs.google.com/gview?embedded=true&url=" +
            android.net.Uri.encode("${device.server.baseURL}assets/handbook.pdf"), opened())
        device.tap("E-mail HR")
        // Addresses and numbers are URI-encoded in the data, so @ and + appear as %40 and %2B.
        assertEquals("android.intent.action.SENDTO mailto:hr%40example.com", opened())
        device.tap("phoneButton")
        assertEquals("android.intent.action.DIAL tel:%2B15555550101", opened())
        device.tap("linkButton")
        assertEquals("android.intent.action.VIEW https://www.example.com/hr", opened())
        device.tap("emailButton")
        assertEquals("android.intent.action.SENDTO mailto:hr%40example.com", opened())
        device.tap("Town hall")
        // The event intent is read before opened() removes it, so its title extra can still be
        // checked.
        val event = device.outside.last()
        assertEquals("${Intent.ACTION_EDIT} vnd.android.cursor.item/event", opened())
        assertEquals("Town hall", event.getStringExtra("title"))
        device.tap("imageView")
        assertEquals("About", title())
    }

    @Test
    fun phoneReadMoreAndSectionToggle() {
        device.launch()
        // The extra text stays hidden until Read more is tapped, and the Read more link then
        // disappears.
        assertFalse(shows("Sign in to see more."))
        device.tap("Read more")
        assertTrue(shows("Sign in to see more."))
        assertFalse(shows("Read more"))
        // Tapping a section header collapses it, and a second tap expands it again.
        device.tap("Quick links")
        assertFalse(shows("Company website"))
        device.tap("Quick links")
        assertTrue(shows("Company website"))
        device.tap("Benefits")
        device.tap("Health")
        device.tap("Nurse line")
        assertEquals("android.intent.action.DIAL tel:%2B15555550100", opened())
    }

    @Test
    fun menuChildrenAndCarouselOpenTheirMenus() {
        device.launch()
        // Bound again, the rows keep one divider between them.
        device.views().filterIsInstance<RecyclerView>().forEach { it.adapter?.notifyDataSetChanged() }
        device.settle()
        assertEquals(1, (device.find("recyclerView") as RecyclerView).itemDecorationCount)
        device.tap("Help")
        // Help has no page, so tapping it shows a message instead of opening a screen.
        assertTrue(shows("Failed to locate Help page"))
        device.tap("Benefits")
        assertEquals("Benefits", title())
        assertTrue(shows("Health") && shows("Resources"))
        device.tap("Resources")
        assertEquals("Resources", title())
        device.back()
        device.back()
        (device.find("carouselView") as RecyclerView).scrollToPosition(1)
        // settle() after scrolling the carousel to its second item, so that item's title is laid
        // out and can be tapped.
        device.settle()
        device.tap("Your benefits")
        assertEquals("Benefits", title())
        // Each tapped row, and only a tap, is tracked with its own menu.
        device.background()
        // The server's events are filtered to MenuChildren taps, and they must be exactly the
        // three row taps, in tap order, each with its own menu id.
        val tapped = device.server.events.map { it.asJsonObject.getAsJsonObject("properties") }
            .filter { it["component_type"]?.asString == "MenuChildren" }.map { it["selected_menu_id"]?.asString }
        assertEquals(listOf("menu-help", "menu-benefits", "menu-resources"), tapped)
    }

    @Test
    fun cardFlipsOpensItsDetailAndShares() {
        device.launch()
        // The press with -300f on the front side flips the card, so the flipper shows child 1, the
        // back.
        assertTrue(device.press("frontWebview", -300f))
        assertEquals(1, (device.find("view_flipper") as ViewFlipper).displayedChild)
        // Pressing the back side opens the card's detail screen.
        device.press("backWebview")
        assertEquals(CardDetailActivity::class.java, device.top?.javaClass)
        assertEquals("Employee badge", title())
        assertTrue(shows("Main campus"))
        device.tap("+15555550100")
        assertEquals("android.intent.action.DIAL tel:%2B15555550100", opened())
        device.tap("https://www.example.com")
        assertEquals("android.intent.action.VIEW https://www.example.com", opened())
        device.tap("security@example.com")
        assertEquals("android.intent.action.SENDTO mailto:security%40example.com", opened())
        // Sharing asks for no storage permission, which Android 13 on never grants.
        device.tap("shareButton")
        // Only the permissions the app requested are checked, and none of them may end in STORAGE.
        assertFalse(device.permissions.any { it.endsWith("STORAGE") })
    }
}
