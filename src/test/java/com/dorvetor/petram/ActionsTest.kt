/*
 * Checks the confirm-style action link end to end. A Device launches the app, taps and types by id
 * or text, and records what its server receives. Each test starts with device.launch() and is torn
 * down by device.stop(), and the signed-in tests go through signIn() first. The checks pair the
 * text on screen with the server's performedActions and with the completed-action record in
 * Petram.storage.
 */
package com.dorvetor.petram

import android.widget.ImageView
import android.widget.TextView
import com.dorvetor.petram.device.Device
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J5 actions, from the start against the stand-in server (J17's dynamic-tag action: SettingsTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ActionsTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /**
     * True when any visible TextView's text contains the given text as a substring, so a short
     * phrase such as "try again" matches inside a longer message.
     */
    private fun shows(text: String) = device.views().any { (it as? TextView)?.text?.contains(text) == true }

    private fun signIn() {
        device.tap("loginButton")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("Not Now")
    }

    /**
     * The link is scrolled into view before it is tapped. Because of the &&, a link that cannot be
     * scrolled to is never tapped and the call returns false, which later checks use to show the
     * link is hidden.
     */
    private fun tapPolicy() = device.scrollTo("Acknowledge the safety policy") && device.tap("Acknowledge the safety policy")

    @Test
    fun aConfirmActionAsksSendsShowsTheCompletionScreenAndThenHidesItsLink() {
        device.launch()
        signIn()
        assertTrue(tapPolicy())
        assertTrue(shows("Safety policy") && shows("I have read and accept the safety policy."))
        device.tap("Not now")
        assertTrue(device.server.performedActions.isEmpty())

        tapPolicy()
        val observers = device.processObservers
        device.tap("I accept")
        // The answer was observed with the screen, so it leaves no observer on the process.
        assertEquals(observers, device.processObservers)
        // single() fails unless exactly one action was posted, so a second send fails here as
        // surely as none.
        val sent = device.server.performedActions.single()
        assertEquals("u-jane", sent["user_id"].asString)
        assertEquals("act-policy", sent["action_id"].asString)
        assertTrue(shows("Thanks for confirming!"))
        assertNotNull(device.views().filterIsInstance<KonfettiView>().singleOrNull())
        // The completion's image from the server takes the check icon's place.
        assertTrue((device.find("img_logo") as ImageView).drawable is android.graphics.drawable.BitmapDrawable)
        device.tap("btn_login")
        assertFalse(shows("Thanks for confirming!"))
        assertTrue(Petram.storage.completedAction(device.app, "act-policy"))
        assertFalse(device.scrollTo("Acknowledge the safety policy"))
        // The server's record of completed actions keeps it hidden after a new start.
        device.restart()
        device.tap("Not Now") // the two-factor prompt, once a start
        // The screen in front is passed as the failure message, to show where the app landed if
        // the home content is missing.
        assertTrue(device.top.toString(), device.scrollTo("Choose your topics"))
        assertFalse(device.scrollTo("Acknowledge the safety policy"))
    }

    @Test
    fun unmetPreconditionsSayWhatIsMissingAndOfferTheNotificationSettings() {
        device.launch()
        assertTrue(tapPolicy())
        assertTrue(shows("Please login or create an account to complete this action."))
        assertFalse(shows("I accept"))

        assertTrue(device.scrollTo("Choose your topics") && device.tap("Choose your topics"))
        assertTrue(shows("This action requires you to enabled push notifications."))
        assertEquals(com.dorvetor.petram.activities.PageActivity::class.java, device.top?.javaClass)
        device.tap("Open Settings")
        // The settings intent is the last one the app started outside itself; it must carry the
        // app's package name so the system opens this app's own notification page.
        val settings = device.outside.last()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(device.app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun aConfirmTheServerFailsSaysSoAndKeepsTheLink() {
        device.launch()
        signIn()
        tapPolicy()
        // With the server stopped the confirm call fails, so the link must stay and nothing may be
        // recorded as completed.
        device.server.stop()
        device.tap("I accept")
        assertTrue(shows("try again"))
        assertFalse(Petram.storage.completedAction(device.app, "act-policy"))
        assertTrue(device.scrollTo("Acknowledge the safety policy"))
    }
}
