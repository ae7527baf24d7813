/*
 * Covers signing in, the forgot-password request and signing out, reached through the drawer's
 * Login and Logout items. Results are read from Petram's state, its storage and the server's
 * records. signIn() fills both fields and taps the login button, which leaves the two-factor
 * prompt in front for a user without it. pushToken() hands MessagingService a token the way the
 * push service would, so the tests can check which token the server holds and whether it is
 * enabled.
 */
package com.dorvetor.petram

import android.widget.EditText
import com.dorvetor.petram.activities.LoginActivity
import com.dorvetor.petram.activities.MFAPromptActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.device.Device
import com.dorvetor.petram.models.Integration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J6 sign in and J11 sign out, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /**
     * True when device.find returns a view for the given text; both ids and visible texts are
     * passed to it in these tests.
     */
    private fun sees(text: String) = device.find(text) != null

    /** Opens the drawer and taps [item]. */
    private fun drawer(item: String) = device.tapNavigation() && device.tap(item)

    private fun signIn(username: String, password: String = "Passw0rd!") {
        assertTrue(drawer("Login"))
        device.type("input_email", username)
        device.type("input_password", password)
        device.tap("btn_login")
    }

    /** The push service hands the app its token, as it does on a device. */
    private fun pushToken(token: String) = Robolectric.setupService(MessagingService::class.java).onNewToken(token)

    @Test
    fun signInStoresTheSessionRegistersThePushTokenAndReloadsSignedIn() {
        device.launch()
        // The token arrives before sign-in, and sign-in then registers it for the user with
        // enabled set to true.
        pushToken("push-jane")
        signIn("jane")

        assertEquals("u-jane", Petram.storage.loadToken(device.app)?.userId)
        assertEquals("jane", Petram.storage.loadUser(device.app)?.username)
        val registered = device.server.pushTokens["push-jane"]!!
        assertEquals("u-jane", registered["user_id"].asString)
        assertTrue(registered["enabled"].asBoolean)
        // Home, signed in, offers two-factor set-up to a user without it; "Not Now" skips it.
        assertEquals(MFAPromptActivity::class.java, device.top?.javaClass)
        device.tap("Not Now")
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        device.tapNavigation()
        assertTrue(sees("Logout"))
    }

    @Test
    fun signInRefusesEmptyFieldsAndAWrongPasswordAndRegistersNoPushTokenItHasNot() {
        device.launch()
        drawer("Login")
        device.tap("btn_login")
        assertEquals("Please enter your username.", (device.find("input_email") as EditText).error?.toString())
        assertEquals("Please enter your password.", (device.find("input_password") as EditText).error?.toString())
        // Empty fields are refused on the device itself: both fields show their error, and the
        // server issues no token.
        assertTrue(device.server.tokens.isEmpty())

        device.type("input_email", "jane")
        device.type("input_password", "wrong")
        device.tap("btn_login")
        assertTrue(sees("Invalid login credentials. Please try again with valid credentials."))
        assertEquals(LoginActivity::class.java, device.top?.javaClass)
        assertFalse(Petram.isLoggedIn)

        // Only the password is typed again, because the username field still holds jane from the
        // failed try.
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        assertTrue(Petram.isLoggedIn)
        // No push token was handed over in this test, so sign-in registers none.
        assertTrue(device.server.pushTokens.isEmpty())
    }

    @Test
    fun forgotPasswordSendsTheRequestAndShowsTheAnswerAndCloseGoesHome() {
        device.launch()
        drawer("Login")
        device.tap("link_forgot")
        device.type("md_input_message", "jane")
        device.tap("Send")
        // After the failed request for an unknown user, the list still holds only jane.
        assertEquals(listOf("jane"), device.server.resetRequests)
        assertTrue(sees("Request sent. Please check your email."))

        device.tap("link_forgot")
        device.type("md_input_message", "nobody")
        device.tap("Send")
        assertTrue(sees("Failed to locate the user."))
        assertEquals(listOf("jane"), device.server.resetRequests)

        device.tap("close_button")
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertFalse(Petram.isLoggedIn)
    }

    @Test
    fun signOutAfterConfirmDisablesThePushTokenClearsTheSessionAndReloadsSignedOut() {
        // A registered integration must be told to log out along with the session, and the flag
        // records that its logout ran.
        var integrationOut = false
        Petram.register(object : Integration {
            override val id = "chat"
            override fun logout() { integrationOut = true }
        })
        device.launch()
        pushToken("push-jane")
        signIn("jane")
        device.tap("Not Now")

        assertTrue(drawer("Logout"))
        assertTrue(sees("Are you sure you want to log out?"))
        // Cancel keeps the session; only the dialog's positive button signs out.
        device.tap("Cancel")
        assertTrue(Petram.isLoggedIn)

        drawer("Logout")
        device.tap("md_button_positive")
        // Sign-out disables the token on the server rather than removing it, so the entry is still
        // there to read.
        assertFalse(device.server.pushTokens["push-jane"]!!["enabled"].asBoolean)
        assertNull(Petram.storage.loadToken(device.app))
        assertNull(Petram.storage.loadUser(device.app))
        assertTrue(integrationOut)
        assertFalse(Petram.isLoggedIn)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        device.tapNavigation()
        assertTrue(sees("Login"))
        // The application reference stays set after sign-out.
        assertNotNull(Petram.application)
    }
}
