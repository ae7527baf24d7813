package com.dorvetor.petram

import com.dorvetor.petram.device.Device
import com.dorvetor.petram.models.Message
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.content.Context
import java.util.Date

/**
 * J14 analytics and J15 stored state, from the start against the stand-in server. The failed-upload
 * test runs first: the process lifecycle and its observers live in statics that outlast a test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StateTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun sees(text: String) = device.find(text) != null

    /** The events the server received, as (name, page id) pairs. */
    private fun sent() = device.server.events.map { it.asJsonObject }
        .map { it["event"].asString to it.getAsJsonObject("properties")["page_id"]?.asString }

    /** Home, past the two-factor prompt a signed-in user without it is offered. */
    private fun home() = device.tap("Not Now")

    private fun drawer(item: String) = device.tapNavigation() && device.tap(item)

    private fun signedIn() = device.tapNavigation() && sees("Logout").also { device.back() }

    private fun signIn() {
        drawer("Login")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        home()
    }

    private fun message(id: String, title: String) =
        device.push(mapOf("message_id" to id, "title" to title, "body" to "Read me"))

    @Test
    fun trackedEventsAreSentWhenTheAppGoesToTheBackground() {
        device.launch()
        device.tap("Resources")
        assertTrue(device.server.events.isEmpty())
        device.background()
        assertTrue(sent().containsAll(listOf("APP_LAUNCHED" to null, "PAGE_VIEWED" to "home", "PAGE_VIEWED" to "resources")))
        assertTrue(device.server.events.all { it.asJsonObject["platform"].asString == "android" })
    }

    @Test
    fun aBatchThatFailsToSendIsKeptThroughFailuresAndARestartAndSentWithTheNextBatch() {
        device.launch()
        device.server.stop()
        device.background()
        device.foreground()
        device.tap("Resources")
        device.background()
        device.foreground()
        assertTrue(device.server.events.isEmpty())

        device.server.start()
        device.restart()
        device.background()
        assertTrue(sent().count { it.first == "APP_LAUNCHED" } >= 2)
        assertTrue(sent().contains("PAGE_VIEWED" to "resources"))
    }

    @Test
    fun theSessionInboxAndLanguageSurviveARestart() {
        device.launch()
        signIn()
        message("msg-1", "Canteen news")
        drawer("Settings")
        device.tap("Español")
        device.tap("md_button_positive")

        device.restart()
        home()
        assertTrue(signedIn())
        assertEquals("es-ES", device.server.applicationLocales.last())
        drawer("Inbox")
        assertTrue(sees("Canteen news"))
    }

    @Test
    fun whenTheEncryptedStoreCantOpenTheSessionIsKeptInPlainPreferencesAndTheFallbackReported() {
        // The encrypted store's keyset is unreadable, as after a restore from a backup.
        device.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "not a keyset").commit()
        device.launch()
        signIn()
        device.restart()
        home()
        assertTrue(signedIn())
        device.background()
        assertTrue(device.server.events.map { it.asJsonObject }.any {
            it["event"].asString == "TELEMETRY" && it.getAsJsonObject("properties")["name"].asString == "ANDROID_PREFS"
        })
    }

    @Test
    fun theLegacyStoreIsMigratedOnceAndItsUserWithoutUsernameRefreshed() {
        // What the previous version of the app left: a session of jane's, stored without her
        // username, an inbox message and a chosen language.
        val legacy = LegacyPersistence()
        device.server.tokens["legacy-token"] = "u-jane"
        legacy.saveToken(device.app, Token("legacy-token", "petram-android", "u-jane", false))
        legacy.saveUser(device.app, User("u-jane", null, "Jane", "Doe", null, null, false, ""))
        legacy.saveMessages(device.app, arrayListOf(Message("msg-old", "old", 0, "From before", "Read me", null, Date())))
        legacy.setLocaleCode(device.app, "es-ES")

        device.launch()
        home()
        assertTrue(signedIn())
        assertEquals("jane", Petram.user?.username)
        assertEquals(listOf("es-ES"), device.server.applicationLocales)

        // Migrated once: a restart keeps what arrived since.
        message("msg-new", "Since the update")
        device.restart()
        home()
        drawer("Inbox")
        assertTrue(sees("From before") && sees("Since the update"))
    }
}
