/*
 * Checks which rows the navigation drawer lists when signed out and when signed in, and where each
 * row leads. Rows are found by the view id name material_drawer_name. drawer() opens the drawer
 * only when no row is visible, and openFromDrawer() clicks a row and returns the activity then in
 * front. device.back() between steps closes the drawer or leaves a screen.
 */
package com.dorvetor.petram

import android.widget.TextView
import com.dorvetor.petram.activities.AssignmentsActivity
import com.dorvetor.petram.activities.InboxActivity
import com.dorvetor.petram.activities.LoginActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.SettingsActivity
import com.dorvetor.petram.device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /** Opens the drawer, unless open, and returns its rows. */
    private fun drawer(): List<String> {
        fun rows() = device.views().filter { device.idName(it) == "material_drawer_name" }.map { (it as TextView).text.toString() }
        // ifEmpty taps the navigation button only when no row is showing, so calling drawer()
        // while the drawer is open does not tap it again.
        return rows().ifEmpty { device.tapNavigation(); rows() }
    }

    /** Opens the drawer and taps its row [row]; returns the screen in front. */
    private fun openFromDrawer(row: String): Class<*>? {
        drawer()
        var view = device.views().first { device.idName(it) == "material_drawer_name" && (it as TextView).text == row }
        // Climbs to the first clickable ancestor, because the name text view is not the view that
        // takes the click.
        while (!view.isClickable) view = view.parent as android.view.View
        view.performClick()
        device.settle()
        return device.top?.javaClass
    }

    @Test
    fun signedOutTheDrawerOpensMenusSettingsAndLogin() {
        device.launch()
        assertEquals(listOf("Home", "About", "Benefits", "Help", "Login", "Settings"), drawer())
        device.back()
        assertEquals(PageActivity::class.java, openFromDrawer("About"))
        assertEquals("About", device.top?.title)
        device.back()
        drawer()
        // The arrow expands a row's sub-items, which brings FAQ into the list of rows.
        assertTrue(device.tap("material_drawer_arrow"))
        openFromDrawer("FAQ")
        assertEquals("FAQ", device.top?.title)
        device.back()
        assertEquals(SettingsActivity::class.java, openFromDrawer("Settings"))
        device.back()
        assertEquals(LoginActivity::class.java, openFromDrawer("Login"))
    }

    @Test
    fun aMenuWithoutPagesStaysAndBackOnlyClosesTheDrawer() {
        val home = device.launch()
        openFromDrawer("Help")
        // A menu without pages leaves the same home instance in front with the drawer still open,
        // shown by its Settings row; back then closes only the drawer.
        assertSame(home, device.top)
        assertNotNull(device.find("Settings"))
        device.back()
        assertSame(home, device.top)
        assertEquals(null, device.find("Settings"))
    }

    @Test
    fun signedInTheDrawerOpensInboxAssignmentsAndLogoutAsksFirst() {
        device.launch()
        openFromDrawer("Login")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        // restart() begins again with the stored session, so the drawer that follows lists the
        // signed-in rows Inbox, Assignments and Logout.
        device.restart()
        device.tap("btn_close")
        assertEquals(listOf("Home", "Inbox", "Assignments", "About", "Benefits", "Help", "Logout", "Settings"), drawer())
        device.back()
        assertEquals(InboxActivity::class.java, openFromDrawer("Inbox"))
        device.back()
        assertEquals(AssignmentsActivity::class.java, openFromDrawer("Assignments"))
        device.back()
        openFromDrawer("Logout")
        assertNotNull(device.dialog)
        device.tap("Cancel")
        assertTrue(Petram.isLoggedIn)
        openFromDrawer("Logout")
        device.tap("md_button_positive")
        assertFalse(Petram.isLoggedIn)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertTrue("Login" in drawer())
    }

    @Test
    fun theBackArrowLeavesAPageThatAsksForIt() {
        val home = device.launch()
        assertTrue(device.scrollTo("Resources"))
        device.tap("Resources")
        assertEquals("Resources", device.top?.title)
        // On a page that asks for it, the navigation button acts as a back arrow and returns to
        // the same home instance.
        assertTrue(device.tapNavigation())
        assertSame(home, device.top)
    }
}
