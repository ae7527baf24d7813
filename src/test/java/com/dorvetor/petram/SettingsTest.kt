package com.dorvetor.petram

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.activities.DynamicTagActivity
import com.dorvetor.petram.activities.MFAPromptActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.SettingsActivity
import com.dorvetor.petram.device.Device
import com.google.gson.JsonParser
import com.mikepenz.aboutlibraries.ui.LibsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J9 settings and language, J10 communication preferences (issue 13). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /**
     * Fills the string's placeholders from args; for example, str(R.string.error_passCharacter, 8)
     * puts the minimum length 8 into the message.
     */
    private fun str(id: Int, vararg args: Any) = device.app.getString(id, *args)
    /**
     * find matches a shown view's id name or its text, ignoring case, so shows("submitButton")
     * finds the button by its id.
     */
    private fun shows(text: String) = device.find(text) != null
    /**
     * Reads jane's record live from the server's user list, so an assertion sees what the app
     * changed there; first throws if no user is named jane.
     */
    private val jane get() = device.server.users.first { it["username"].asString == "jane" }

    /** Every text under [root], shown or not (a closed screen's too). */
    private fun texts(root: View): List<String> = listOfNotNull((root as? TextView)?.text?.toString()) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Ends on the screen behind the two-factor prompt, which is offered to a user without
     * two-factor set up.
     */
    private fun signIn() {
        device.launch()
        device.tapNavigation()
        device.tap(str(R.string.navigation_title_login))
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("btn_close") // the optional MFA prompt: not now
    }

    private fun openSettings() {
        device.tapNavigation()
        device.tap(str(R.string.navigation_title_settings))
        // Checked so that later taps cannot hit a row with the same text on another screen.
        assertEquals(SettingsActivity::class.java, device.top?.javaClass)
    }

    /**
     * Opens the dialog from its settings row, fills the current, new and confirm fields by id,
     * then presses the positive button; type clears each field's error before setting its text.
     */
    private fun changePassword(old: String, new: String, confirm: String) {
        device.tap(str(R.string.title_changePassword))
        device.type("input_old_password_edit", old)
        device.type("input_new_password_edit", new)
        device.type("input_confirm_password_edit", confirm)
        device.tap("md_button_positive")
    }

    @Test
    fun settingsListsTheSignedInUsersRowsAndOpensTheMfaPrompt() {
        signIn()
        openSettings()
        for (row in listOf("Jane Doe (jane)", str(R.string.message_setupTwoFactor), str(R.string.title_changePassword),
                str(R.string.activity_title_comm_prefs), "English", "Español", str(R.string.option_logout)))
            // Rows lower in the list may be off screen until scrolled to; the row text is the
            // failure message.
            assertTrue(row, device.scrollTo(row))
        // Scrolling through the later rows can move this one out of view again.
        device.scrollTo(str(R.string.message_setupTwoFactor))
        device.tap(str(R.string.message_setupTwoFactor))
        assertEquals(MFAPromptActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun mfaRowNamesEmailForAUserWhoChoseEmail() {
        signIn()
        // Only the server's copy gains the mfa object; the app sees it once the restart refreshes
        // the stored user.
        jane.add("mfa", JsonParser.parseString("""{"type": "email", "email": "jane@example.com", "enabled": true}"""))
        device.restart() // the launch refreshes the stored user from the server
        openSettings()
        assertTrue(shows(str(R.string.title_authEmail)))
    }

    @Test
    fun changePasswordSendsTheNewPassword() {
        signIn()
        openSettings()
        changePassword("Passw0rd!", "N3w-Passw0rd", "N3w-Passw0rd")
        // The new password reached the server's record of jane.
        assertEquals("N3w-Passw0rd", jane["password"].asString)
        assertTrue(shows(str(R.string.message_passChange)))
    }

    @Test
    fun changePasswordRefusesMissingOrWeakInputAndAWrongCurrentPassword() {
        signIn()
        openSettings()
        // Each case pairs the typed current, new and confirm values with the message expected; the
        // last case's message is the server's refusal of a wrong current password.
        for ((fields, message) in listOf(
            listOf("", "N3w-Passw0rd", "N3w-Passw0rd") to str(R.string.error_emptyPass),
            listOf("Passw0rd!", "", "") to str(R.string.error_emptyPassword),
            listOf("Passw0rd!", "Sh0rt!", "Sh0rt!") to str(R.string.error_passCharacter, 8),
            listOf("Passw0rd!", "N3w-Passw0rd", "N3w-Passw0rdX") to str(R.string.error_matchPass),
            listOf("Wr0ng-Pass", "N3w-Passw0rd", "N3w-Passw0rd") to "Unauthorized. Current password invalid.")) {
            changePassword(fields[0], fields[1], fields[2])
            assertTrue(message, shows(message))
        }
        // None of the five attempts changed the stored password.
        assertEquals("Passw0rd!", jane["password"].asString)
        // A failed attempt keeps what was typed for the next one.
        device.tap(str(R.string.title_changePassword))
        assertTrue(shows("Wr0ng-Pass"))
    }

    @Test
    fun choosingALanguageReloadsTheAppInIt() {
        device.launch()
        openSettings()
        device.tap("English") // the current language: nothing to ask
        assertNull(device.dialog)
        device.tap("Español")
        // The confirmation names the language chosen.
        assertTrue(shows(str(R.string.message_changeLanguage, "Español")))
        device.tap("md_button_positive")
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        // The reported locales are kept in order, so last() is the one sent after the reload.
        assertEquals("es-ES", device.server.applicationLocales.last())
        openSettings()
        // The row's icon, two parents up from the label, has a drawable only for the language in
        // use.
        fun checked(name: String) = (device.find(name)!!.parent.parent as View).findViewById<ImageView>(R.id.icon).drawable != null
        assertTrue(checked("Español"))
        assertFalse(checked("English"))
    }

    @Test
    fun signedOutSettingsOpenLicencesTermsAndPrivacy() {
        device.launch()
        openSettings()
        // No account rows: preferences, the two languages, licences, terms and privacy.
        assertEquals(6, device.top!!.findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount)
        assertFalse(shows(str(R.string.title_changePassword)))
        device.tap(str(R.string.title_termsOfUse))
        device.scrollTo(str(R.string.title_privacyPolicy))
        device.tap(str(R.string.title_privacyPolicy))
        val host = device.server.baseURL
        // The links leave the app, so Device records their intents in outside, in tap order.
        assertEquals(listOf("${host}legal/terms", "${host}legal/privacy"), device.outside.map { it.data.toString() })
        device.tap(str(R.string.activity_title_acknowledgements))
        assertEquals(LibsActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun signOutFromSettingsAsksFirst() {
        signIn()
        openSettings()
        device.scrollTo(str(R.string.option_logout))
        device.tap(str(R.string.option_logout))
        assertTrue(shows(str(R.string.message_body_confirm_logout)))
        device.tap("md_button_positive")
        // Sign-out clears the process-wide session, not only the screen.
        assertFalse(Petram.isLoggedIn)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        device.tapNavigation()
        assertTrue(shows(str(R.string.navigation_title_login)))
    }

    @Test
    fun communicationPreferencesAreToggledAndSaved() {
        signIn()
        openSettings()
        // Counted before preferences open, to compare once that screen has closed.
        val observers = device.processObservers
        device.tap(str(R.string.activity_title_comm_prefs))
        val screen = device.top!!
        assertEquals(DynamicTagActivity::class.java, screen.javaClass)
        assertTrue(listOf("Company news", "Events", "Safety alerts").all { shows(it) })
        device.tap("Events")
        device.tap("Safety alerts")
        // Clicked directly: tap would settle, and the closed screen would be dropped before its
        // message is read.
        device.find("submitButton")!!.performClick()
        // The message shows as the screen closes: looked for before the device drops the closed screen.
        val saved = str(R.string.message_prefsSaved)
        // Advances the main looper 50 ms at a time, at most 200 times (10 s), and stops advancing
        // once the message is there.
        for (i in 1..200) if (saved !in texts(screen.window.decorView)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue(saved in texts(screen.window.decorView))
        device.settle()
        // Tags are kept per user id; Events and Safety alerts were each tapped once, and news was
        // left as it was.
        assertEquals(mapOf("tag-news" to true, "tag-events" to true, "tag-safety" to false), device.server.tags["u-jane"])
        assertEquals(SettingsActivity::class.java, device.top?.javaClass)
        // The tags and the save were observed with the screen, so they leave no observer on the process.
        assertEquals(observers, device.processObservers)
    }

    @Test
    fun aDynamicTagActionOffersItsOwnTags() {
        Robolectric.setupService(MessagingService::class.java).onNewToken("push-token") // the push precondition
        device.launch()
        device.scrollTo("Choose your topics")
        device.tap("Choose your topics")
        assertEquals(DynamicTagActivity::class.java, device.top?.javaClass)
        assertTrue(shows("Your topics") && shows("Choose what we notify you about."))
        assertTrue(shows("Company news") && shows("Events"))
        // The action offers only its own tags, not every communication preference.
        assertFalse(shows("Safety alerts"))
        device.tap("Company news")
        device.tap("submitButton")
        // With no one signed in, the tags are saved under the empty key; the tap turned news off.
        assertEquals(mapOf("tag-news" to false, "tag-events" to false), device.server.tags[""])
    }

    @Test
    fun preferencesSayWhenSavingFailsAndWhenThereAreNone() {
        device.launch()
        openSettings()
        device.tap(str(R.string.activity_title_comm_prefs))
        // Stopped after the screen has loaded its tags, so only the save fails.
        device.server.stop()
        device.tap("submitButton")
        // Matched by prefix, as the message goes on past this text.
        assertTrue(device.views().any { (it as? TextView)?.text?.startsWith("Failed to update communication preferences") == true })
        assertEquals(DynamicTagActivity::class.java, device.top?.javaClass)
        device.server.start()
        device.back()
        // Empties the server's tag list from the front, so the reopened screen gets none.
        device.server.tagList.apply { while (size() > 0) remove(0) }
        device.tap(str(R.string.activity_title_comm_prefs))
        assertTrue(shows(str(R.string.message_empty_comm_prefs)))
        // With no preferences there is no submit button.
        assertFalse(shows("submitButton"))
    }
}
