package com.dorvetor.petram

import com.dorvetor.petram.activities.RSSFeedActivity
import com.dorvetor.petram.device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J16: an RSS feed link, from the start against the stand-in server's feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class RssTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun sees(text: String) = device.find(text) != null

    @Test
    fun aFeedLinkListsTheArticlesAndOpensEachInTheBrowserOrADialog() {
        device.launch()
        device.tap("Company news")
        assertEquals(RSSFeedActivity::class.java, device.top?.javaClass)
        assertEquals("Company news", device.top?.title)
        assertTrue(sees("Canteen reopens") && sees("Town hall in March") && sees("Safety week"))

        // An article without content opens its link in the browser.
        device.tap("Canteen reopens")
        assertEquals("https://www.example.com/news/canteen", device.outside.single().dataString)

        // One with content shows it in a dialog, whose Website button opens the link.
        device.tap("Safety week")
        assertNotNull(device.dialog)
        assertTrue(sees("Safety week"))
        device.tap("Website")
        assertEquals("https://www.example.com/news/safety-week", device.outside.last().dataString)
    }

    @Test
    fun aFeedThatFailsToLoadSaysSo() {
        device.launch()
        device.server.stop()
        device.tap("Company news")
        assertEquals(RSSFeedActivity::class.java, device.top?.javaClass)
        assertTrue(sees("Failed to load RSS feed"))
    }
}
