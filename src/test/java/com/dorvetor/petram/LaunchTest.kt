/*
 * Checks app launch on a Robolectric device: the application load, registered callbacks, the home
 * page, the messaging notification channel and the APP_LAUNCHED analytics event. It also covers
 * launching from a notification, a failed load followed by a retry, a forced update and a shake
 * reload. Launches are counted by joining the events Petram.analytics still holds with those the
 * server has received, keeping only events stamped at or after this test's start.
 */
package com.dorvetor.petram

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.dorvetor.petram.activities.InboxActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.SplashActivity
import com.dorvetor.petram.device.Device
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun text(id: String) = (device.find(id) as? TextView)?.text?.toString()

    /**
     * Captured when the test instance is built. launches compares each event's occurredAt with
     * this string as text.
     */
    private val started = java.time.Instant.now().toString()

    /** Launches this test counted, kept or sent (a flush may bring back earlier tests' stored events). */
    private fun launches() = (Petram.analytics.events.map { it.payload.event to it.payload.occurredAt } +
        device.server.events.map { it.asJsonObject["event"]?.asString to it.asJsonObject["occurredAt"]?.asString })
        .count { (event, at) -> event == "APP_LAUNCHED" && at!! >= started }

    @Test
    fun launchLoadsTheApplicationRunsCallbacksAndOpensHome() {
        val seen = mutableListOf<String>()
        // Callbacks are registered by name, and this one records the theme's primary colour. A
        // single entry in seen therefore means the callbacks ran once, with the loaded config.
        Petram.callbacks["test"] = { _, config -> seen += config.theme.primaryColor }
        device.launch()
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        // Home is a PageActivity started with page_id home.
        assertEquals("home", device.top?.intent?.getStringExtra("page_id"))
        assertNotNull(device.find("Welcome to Petram"))
        assertEquals(listOf("#1F4E79"), seen)
        val channels = device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The messaging channel exists after launch, before any push has arrived.
        assertNotNull(channels.getNotificationChannel("messaging"))
        // Exactly one APP_LAUNCHED event has been recorded since this test started.
        assertEquals(1, launches())
    }

    @Test
    fun aNotificationTapLaunchesIntoTheInbox() {
        device.launch()
        device.push(mapOf("title" to "Canteen", "body" to "Opens Monday", "message_id" to "msg-1"))
        // Tapping the notification starts the inbox with the message's id as the message_id extra.
        device.openNotification(0)
        assertEquals(InboxActivity::class.java, device.top?.javaClass)
        assertEquals("msg-1", device.top?.intent?.getStringExtra("message_id"))
    }

    @Test
    fun aFailedLoadShowsItsErrorAndTheRetryLoadsAgain() {
        // With the server stopped, the load fails and the splash stays up with its error label.
        // Once the server is back, the reload button, found by its text, loads home.
        device.server.stop()
        device.launch()
        assertEquals(SplashActivity::class.java, device.top?.javaClass)
        assertEquals(device.app.getString(R.string.message_loadApp), text("error_label"))
        device.server.start()
        assertTrue(device.tap(device.app.getString(R.string.message_reload)))
        assertEquals(PageActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun aForcedUpdateKeepsTheUserOnTheSplash() {
        val ran = mutableListOf<Boolean>()
        Petram.callbacks["test"] = { _, _ -> ran += true }
        // A minimum Android version is added to the client config before launch. The splash then
        // shows the out-of-date message with that version, and no callback runs.
        device.server.clientConfig.add("force_update", JsonObject().apply { addProperty("android_minimum_version", "1.0.10") })
        device.launch()
        assertEquals(SplashActivity::class.java, device.top?.javaClass)
        assertEquals(device.app.getString(R.string.message_appOutOfDate, "1.0.10"), text("error_label"))
        assertTrue(ran.isEmpty())
        device.tap(device.app.getString(R.string.message_updateApp))
        // The update button sends exactly one intent outside the app, to the store page for the
        // package.
        assertEquals("market://details?id=com.dorvetor.petram", device.outside.single().dataString)
    }

    @Test
    fun aReloadRestartsAtTheSplashWithoutCountingALaunch() {
        device.launch()
        val home = device.top
        // A shake replaces home with a new PageActivity. After backgrounding, the count is still
        // one launch.
        device.shake()
        assertTrue(device.top is PageActivity && device.top !== home)
        device.background()
        assertEquals(1, launches())
    }
}
