/*
 * Checks that pages render and navigate on a Robolectric device configured 411dp wide and 2000dp
 * tall. It covers every component type across home, Resources, About and Health, menus opened from
 * a link and from the drawer, pages fetched from the server with their error answers, a protected
 * page after sign-in, a snack message handed to home, and reload by shake. Two tests call model
 * code directly: Asset.assetURL and VideoComponent.embedURL, and ErrorResponse's mapping. Text
 * checks go through shows, which matches a substring of any TextView, while web reads what a
 * WebView was last given.
 */
package com.dorvetor.petram

import android.content.res.Resources
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dorvetor.petram.activities.MFAPromptActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.RemotePageActivity
import com.dorvetor.petram.device.Device
import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.AssetDetails
import com.dorvetor.petram.models.components.VideoComponent
import com.dorvetor.petram.networking.ErrorResponse
import com.dorvetor.petram.networking.ErrorType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

/** J3 pages, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PagesTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    private fun shows(text: String) = device.views().any { (it as? TextView)?.text?.contains(text) == true }

    /**
     * Tries, in order, the data of the last loadData, the data of the last loadDataWithBaseURL,
     * then the last loaded URL. It returns null when the WebView was given none of them.
     */
    private fun web(id: String) = (device.find(id) as WebView).let { shadowOf(it).lastLoadData?.data ?: shadowOf(it).lastLoadDataWithBaseURL?.data ?: shadowOf(it).lastLoadedUrl }

    /**
     * The top activity's title, or null when there is no top activity.
     */
    private fun title() = device.top?.title?.toString()

    /**
     * Submits jane's credentials without handling the offer shown after sign-in; callers tap Not
     * Now themselves when they need to.
     */
    private fun signIn(username: String) {
        device.tap("loginButton")
        device.type("input_email", username)
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
    }

    @Test
    fun everyComponentTypeRendersOnThePages() {
        device.launch()
        // Home: carousel slide, markdown, onboarding, card, analytics, menu children, section of links.
        listOf("Welcome to Petram", "Everything about your", "Read more", "Get started", "128", "Site safety record",
            "About", "Benefits", "Quick links", "Company website").forEach { assertTrue(it, shows(it)) }
        // frontWebview's content holds the Employee badge text.
        assertTrue(web("frontWebview").contains("Employee badge"))
        device.tap("Resources")
        assertEquals("Resources", title())
        assertTrue(device.find("imageView") != null)
        // The video component loads its embed URL, not a watch page.
        assertEquals("https://www.youtube.com/embed/aqz-KE-bpKQ", web("webView"))
        listOf("Employee handbook", "hr@example.com", "Human resources", "Mon-Fri 9-5", "Town hall").forEach { assertTrue(it, shows(it)) }
        device.back()
        device.tap("About")
        assertTrue(web("webView").contains("About us"))
        device.back()
        device.tap("Benefits")
        device.tap("Health")
        assertTrue(shows("Nurse line"))
        assertTrue(shows("Health plans"))
    }

    @Test
    fun aMenuOpensFromALinkAndAPageFromTheDrawer() {
        device.launch()
        // The Menu link "Benefits" (below the menu children's row of that name) opens its menu's page.
        assertTrue(device.scrollTo("Wellbeing survey"))
        // The last Benefits text on screen is the Menu link. The loop climbs to its nearest
        // clickable ancestor and clicks that, and settle lets the menu's page open.
        var link: View? = device.views().last { (it as? TextView)?.text?.toString() == "Benefits" }
        while (!link!!.isClickable) link = link.parent as View
        link.performClick()
        device.settle()
        assertEquals("Health", title())
        // From the drawer (over a page without menu rows of its own).
        device.tapNavigation()
        device.tap("About")
        assertEquals("About", title())
    }

    @Test
    fun aPageTheApplicationLacksIsFetchedOrItsAnswerShown() {
        device.launch()
        // Bulletin is fetched from the server and shown in RemotePageActivity.
        device.tap("Bulletin")
        assertEquals(RemotePageActivity::class.java, device.top?.javaClass)
        assertEquals("Bulletin", title())
        assertTrue(shows("The canteen reopens on Monday."))
        device.back()
        // Signed out, Payslips answers as a page titled Unauthorized with its message.
        device.tap("Payslips")
        assertEquals("Unauthorized", title())
        assertTrue(shows("You are not authorized to view this page."))
        device.back()
        device.tap("About")
        device.tap("Newsletter archive")
        assertEquals("Not Found", title())
        assertTrue(device.find("Failed to locate page. Please try again.") != null)
        device.back()
        device.back()
        // A page that can't be reached is an error, not a matter of rights.
        device.server.stop()
        device.tap("Payslips")
        assertEquals("Error", title())
        assertTrue(device.find("Failed to load the page.") != null)
    }

    @Test
    fun aWideImageIsAskedForAtTheScreenWidthAndAVimeoAddressThatIsNoUriPlaysAsGiven() {
        val width = Resources.getSystem().displayMetrics.widthPixels
        val poster = Asset("a-poster", "Poster", URL("https://example.com/poster.png"), "HANDLE", AssetDetails(AssetDetails.Image(width * 2, 100)))
        // The image is twice the screen width, so the URL asks for a resize to the screen width.
        // For example, a 1080-pixel screen gives resize=width:1080 for an image 2160 wide.
        assertEquals("https://cdn.filestackcontent.com/auto_image/compress/resize=width:$width/HANDLE", poster.assetURL().toString())
        // The space makes the address no valid URI, and embedURL returns it unchanged.
        val video = VideoComponent("c-video", "Video", "Video", null, "https://vimeo.com/staff picks/76979871")
        assertEquals("https://vimeo.com/staff picks/76979871", video.embedURL().toString())
    }

    @Test
    fun anErrorBodyWithOnlyAListIsStillMappedByStatus() {
        // The body holds only an errors list with status 404. Both pageError and
        // performActionError come out as ErrorType.Unknown.
        val response = ErrorResponse.inflate("""{"errors": [{"status": 404, "error": "Page not found"}]}""")
        assertEquals(ErrorType.Unknown, response.pageError().type)
        assertEquals(ErrorType.Unknown, response.performActionError().type)
    }

    @Test
    fun signedInTheInboxShowsAndAProtectedPageOpens() {
        device.launch()
        signIn("jane")
        device.tap("Not Now")
        // Signed in, home shows the Inbox section, including Assignments.
        assertTrue(device.scrollTo("Inbox"))
        assertTrue(shows("Assignments"))
        // The page that answered Unauthorized when signed out now opens with its content.
        assertTrue(device.scrollTo("Payslips") && device.tap("Payslips"))
        assertEquals("Payslips", title())
        assertTrue(shows("Your payslips are ready."))
    }

    @Test
    fun aSnackMessageHandedToHomeShows() {
        // Two-factor is required by the client config, so sign-in lands on the prompt. Closing the
        // prompt returns home with a snack counting the remaining skips.
        device.server.clientConfig.getAsJsonObject("mfa").addProperty("mode", "Required")
        device.launch()
        signIn("jane")
        assertEquals(MFAPromptActivity::class.java, device.top?.javaClass)
        device.tap("btn_close")
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertTrue(shows("You can skip two-factor setup 4 more times."))
    }

    @Test
    fun shakingReloadsTheApplication() {
        val home = device.launch()
        val loads = device.server.applicationLocales.size
        device.shake()
        // Each application load adds one entry to applicationLocales, so a shake adds exactly one
        // load and replaces home with a new activity.
        assertEquals(loads + 1, device.server.applicationLocales.size)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertNotSame(home, device.top)
    }
}
