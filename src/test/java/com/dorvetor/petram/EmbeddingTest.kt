/*
 * Plays the app that embeds this code and checks the hooks it offers: a Diagnostics sink, an
 * explicit load call, an AuthenticationProvider, and two direct login calls. result() turns a
 * LiveData into a value by observing it and then settling, so it returns null if nothing was
 * posted by then. Provider records each call the app makes on it. Its live flag decides whether
 * the app hands login to it or keeps its own login screen.
 */
package com.dorvetor.petram

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.dorvetor.petram.activities.LoginActivity
import com.dorvetor.petram.activities.NewUserActivity
import com.dorvetor.petram.device.Device
import com.dorvetor.petram.models.AuthenticationProvider
import com.dorvetor.petram.models.Diagnostics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URI

/**
 * J17 the surface for the app that embeds this code (callbacks: LaunchTest; register and its
 * logout: AuthTest; SSO links: ComponentTapsTest). The test plays the embedding app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class EmbeddingTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun sees(text: String) = device.find(text) != null

    private fun <T> result(data: LiveData<T>): T? {
        var value: T? = null
        // settle() gives the asynchronous result time to post before the last value seen is
        // returned.
        data.observeForever { value = it }
        device.settle()
        return value
    }

    @Test
    fun loadsExplicitClientIdAndHostWinOverTheManifestsAndDiagnosticsHearsTheLaunch() {
        val lines = mutableListOf<String>()
        val keys = mutableMapOf<String, Any>()
        Petram.diagnostics = object : Diagnostics {
            override fun log(message: String) { lines += message }
            override fun setCustomKey(key: String, value: String) { keys[key] = value }
            override fun setCustomKey(key: String, value: Boolean) { keys[key] = value }
        }
        device.launch()
        val port = URI(device.server.baseURL).port
        // The server sees each caller as the client id at the host and port; a launch from the
        // manifest gives petram-android at the manifest's host.
        assertEquals("petram-android@127.0.0.1:$port", device.server.applicationCallers.last())
        assertTrue(lines.containsAll(listOf("Petram.load called", "Showing splash activity", "Petram.config fetched from API",
            "handleResponse, set Petram.config", "Showing page activity home")))
        assertEquals("home", keys["page_id"])
        assertEquals(false, keys["logged_in"])

        // An explicit client id and host replace the manifest's, as the next caller entry shows.
        val loaded = result(Petram.load(device.app, "embedding-app", "http://localhost:$port/"))
        assertNotNull(loaded?.app)
        assertEquals("embedding-app@localhost:$port", device.server.applicationCallers.last())
    }

    /** The embedding app's sign-in: it presents the app's own login screen. */
    private class Provider(override val live: Boolean) : AuthenticationProvider {
        /**
         * The names of the calls in the order the app made them, checked by count or with
         * distinct().
         */
        val calls = mutableListOf<String>()
        override val loggedIn = false
        override fun present(activity: Activity) {
            calls += "present"
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }
        /**
         * challenge answers success at once on every call.
         */
        override fun challenge(activity: Activity, callback: (success: Boolean) -> Unit) = callback(true)
        override fun validate(activity: Activity) { calls += "validate" }
        override fun logout(activity: Activity) { calls += "logout" }
    }

    @Test
    fun aLiveProviderDrivesTheLoginChoiceAndOnboardingDialogsAndIsValidatedAndSignedOut() {
        val provider = Provider(live = true)
        Petram.authenticationProvider = provider
        // Before launch the client config is switched to a provider login type, which together
        // with a live provider brings the account-choice dialogs.
        device.server.clientConfig.getAsJsonObject("authentication").addProperty("type", "Azure")
        device.launch()
        // Launching validates the provider once and presents nothing.
        assertEquals(listOf("validate"), provider.calls)

        device.tap("loginButton")
        assertTrue(sees("Do you already have an account?"))
        device.tap("No, sign up")
        assertEquals(NewUserActivity::class.java, device.top?.javaClass)
        device.back()
        device.tap("onboardButton")
        assertTrue(sees("Are you an employee?"))
        device.tap("I'm an employee")
        // Choosing employee presents the provider once, and Provider itself opens the app's login
        // screen.
        assertEquals(1, provider.calls.count { it == "present" })
        assertEquals(LoginActivity::class.java, device.top?.javaClass)
        device.back()

        device.tap("loginButton")
        device.tap("Yes, sign in")
        device.type("input_email", "jane")
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
        device.tap("Not Now")
        assertTrue(Petram.isLoggedIn)
        device.tapNavigation()
        device.tap("Logout")
        device.tap("md_button_positive")
        assertTrue(!Petram.isLoggedIn && "logout" in provider.calls)
    }

    @Test
    fun aProviderThatIsNotLiveLeavesTheAppsOwnLoginAndShowsOnALongPressOnTheLogo() {
        val provider = Provider(live = false)
        Petram.authenticationProvider = provider
        device.launch()
        device.tap("loginButton")
        assertEquals(LoginActivity::class.java, device.top?.javaClass)
        // distinct() allows validate to repeat; what matters is that the login button never
        // presented the provider.
        assertEquals(listOf("validate"), provider.calls.distinct())
        // A long press on the logo presents it.
        device.back()
        // performLongClick() returns true only when the logo handles the long press.
        assertTrue(device.find("toolbar_image")!!.performLongClick())
        device.settle()
        assertEquals(1, provider.calls.count { it == "present" })
    }

    @Test
    fun azureAndOktaLoginsReachTheServerAndReturnATokenOrTheError() {
        device.launch()
        assertEquals("u-jane", result(Petram.api.azureLogin(device.app, "jane"))?.token?.userId)
        assertEquals("u-mark", result(Petram.api.oktaLogin(device.app, "okta-token", mapOf("email" to "mark")))?.token?.userId)
        // With the server stopped the call still posts a result, holding an error and no token.
        device.server.stop()
        val failed = result(Petram.api.azureLogin(device.app, "jane"))
        assertNull(failed?.token)
        assertNotNull(failed?.error)
    }
}
