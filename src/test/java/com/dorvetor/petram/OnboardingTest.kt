/*
 * Drives onboarding from home's Onboarding component. The employee choice leads to a lookup by
 * last name, date of birth and employee ID; a match opens employee sign-up prefilled from the
 * server's record. The non-employee choice leads to app-user sign-up. Field checks are asserted
 * through each EditText's error text, and created accounts through the server's users list.
 * openLookup and appUserSignup bring the device to the first screen of each path, and lookup fills
 * and submits one attempt, including the date dialog.
 */
package com.dorvetor.petram

import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import com.dorvetor.petram.activities.LoginActivity
import com.dorvetor.petram.activities.NewUserActivity
import com.dorvetor.petram.activities.OnboardingActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.activities.SignupActivity
import com.dorvetor.petram.device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: the Onboarding component, employee lookup, employee sign-up and app-user sign-up. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /**
     * The error set on this EditText, or null when it has none.
     */
    private fun error(id: String) = (device.find(id) as EditText).error?.toString()
    /**
     * The server user record with this username, or null when sign-up created none.
     */
    private fun user(name: String) = device.server.users.firstOrNull { it["username"].asString == name }

    /**
     * Types each field. If typing reports false, the test fails with the field's id as the
     * message.
     */
    private fun fill(vararg fields: Pair<String, String>) = fields.forEach { assertTrue(it.first, device.type(it.first, it.second)) }

    /** From home, through the component's onboard button and the employee choice. */
    private fun openLookup() {
        device.launch()
        // The component sits lower on home, so it is scrolled into view before the tap.
        device.scrollTo("Get started")
        assertTrue(device.tap("Get started"))
        assertTrue(device.tap("I'm an employee"))
        assertEquals(OnboardingActivity::class.java, device.top?.javaClass)
    }

    /** Types the lookup, with the date of birth picked in the date dialog, and taps Next. */
    private fun lookup(lastName: String, year: Int, month: Int, day: Int, secret: String) {
        fill("input_last_name" to lastName, "input_secret" to secret)
        device.find("input_dob")!!.clearFocus()
        // Tapping the date field opens a DatePickerDialog, whose date is set directly and
        // confirmed with OK. Months are zero-based, as the dialog takes them, so 1990, 3, 12 is
        // stored as 1990-04-12.
        device.tap("input_dob")
        (device.dialog as DatePickerDialog).updateDate(year, month, day)
        assertTrue(device.tap("OK"))
        assertTrue(device.tap("btn_next"))
    }

    private fun appUserSignup() {
        device.launch()
        device.scrollTo("Get started")
        device.tap("Get started")
        device.tap("I'm not an employee")
        // The non-employee choice asks about signing up. No leads to app-user sign-up, while Yes
        // in the first test leads to the lookup.
        assertNotNull(device.find("Sign up"))
        device.tap("No")
        assertEquals(NewUserActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun onboardingComponentButtonsOpenTheirScreens() {
        device.launch()
        device.scrollTo("Get started")
        device.tap("Get started")
        assertNotNull(device.find("Are you an employee?"))
        device.tap("I'm not an employee")
        // Standard onboarding is prompted for: Yes is the employee lookup.
        device.tap("Yes")
        assertEquals(OnboardingActivity::class.java, device.top?.javaClass)
        device.back()
        device.scrollTo("Sign in")
        // The component's light login colour takes dark text.
        assertEquals(Color.BLACK, (device.find("loginButton") as TextView).currentTextColor)
        device.tap("Sign in")
        assertEquals(LoginActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun employeeLookupAndSignupCreateTheAccountAndSignIn() {
        openLookup()
        // The lowercase smith, with this date and E1002, still matches a record, and its email
        // prefills sign-up.
        lookup("smith", 1985, 10, 3, "E1002")
        assertEquals(SignupActivity::class.java, device.top?.javaClass)
        assertEquals("ada.smith@example.com", (device.find("input_email") as EditText).text.toString())
        fill("input_username" to "adasmith", "input_password" to "Welcome1!", "input_confirm_password" to "Welcome1!",
            "input_mobile" to "2025550143")
        // The terms switch must be on for the submit to go through.
        device.tap("switch_terms_of_use")
        device.tap("btn_submit")
        // The new user carries the typed email and mobile, and the first name Ada, which was not
        // typed and so comes from the matched record.
        val created = user("adasmith")!!
        assertEquals("ada.smith@example.com", created["preferred_email_address"].asString)
        assertEquals("2025550143", created["preferred_mobile_phone_number"].asString)
        assertEquals("Ada", created["first_name"].asString)
        // Signed in, the app offers two-factor setup, then home.
        assertTrue(device.tap("Not Now"))
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertEquals("adasmith", Petram.user?.username)
    }

    @Test
    fun lookupRefusesEmptyFieldsAnswersUnknownRecordsAndOffersTheNewHirePath() {
        openLookup()
        // Next with every field empty sets one error on each of the three fields.
        device.tap("btn_next")
        assertEquals("Please enter your last name.", error("input_last_name"))
        assertEquals("Please enter your date of birth.", error("input_dob"))
        assertEquals("Please enter your Employee ID.", error("input_secret"))
        // Two failed lookups are answered; the third offers the new-hire path. Declining restarts the count.
        repeat(2) {
            lookup("Jones", 1990, 3, 12, "E1001")
            assertNotNull(device.find("Failed to locate user with the provided information. Please verify your input."))
        }
        // The third failure shows the new-hire question. Declining it makes the following failure
        // count as the first, so no question appears.
        lookup("Jones", 1990, 3, 12, "E1001")
        device.tap("No")
        lookup("Jones", 1990, 3, 12, "E1001")
        assertNull(device.find("Are you a new hire? Sign up as an app user instead."))
        // Two more failures make three again, and the question returns. E1009 is the ID carried
        // into the provisional record.
        repeat(2) { lookup("Jones", 1990, 3, 12, "E1009") }
        assertNotNull(device.find("Are you a new hire? Sign up as an app user instead."))
        device.tap("Yes")
        assertEquals(NewUserActivity::class.java, device.top?.javaClass)
        fill("input_first_name" to "Lee", "input_last_name" to "Jones", "input_email" to "lee.jones@example.com",
            "input_password" to "Welcome1!", "input_confirm_password" to "Welcome1!")
        device.tap("switch_terms_of_use")
        device.tap("btn_submit")
        // App-user sign-up keys the user by email and keeps the lookup's last name, date and
        // employee ID as its provisional record.
        val provisional = user("lee.jones@example.com")!!.getAsJsonObject("provisional")
        assertEquals("Jones", provisional["last_name"].asString)
        assertEquals("1990-04-12", provisional["date_of_birth"].asString)
        assertEquals("E1009", provisional["employee_id"].asString)
    }

    @Test
    fun signupChecksEachFieldWithItsMessage() {
        openLookup()
        lookup("Smith", 1990, 3, 12, "E1001")
        // This lookup matches a record whose email prefills the username field.
        assertEquals("sam.smith@example.com", (device.find("input_username") as EditText).text.toString())
        // Drawn, a step circle asks for no new layout.
        val circle = device.find("step_one_circle")!!
        // Draws the circle into an offscreen 200 by 200 bitmap, then checks that drawing left no
        // layout request.
        circle.draw(Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)))
        assertFalse(circle.isLayoutRequested)
        // Each password breaks one rule and expects that rule's message. The confirmation repeats
        // the password, so only the password error is checked each pass.
        val messages = mapOf("Short1!" to "Password must be at least 8 characters.",
            "welcome1!" to "Password must contain an uppercase letter.", "WELCOME1!" to "Password must contain a lowercase letter.",
            "Welcome11" to "Password must contain a symbol.", "Welcome!!" to "Password must contain a number.")
        // The switch is turned on once here. The tap before the last submit turns it off again, so
        // that submit fails only on the terms.
        device.tap("switch_terms_of_use")
        for ((password, message) in messages) {
            fill("input_password" to password, "input_confirm_password" to password)
            device.tap("btn_submit")
            assertEquals(message, error("input_password"))
        }
        // Three errors come at once: a 3-character username against a minimum of 6, a mismatched
        // confirmation, and an incomplete email.
        fill("input_username" to "sam", "input_password" to "Welcome1!", "input_confirm_password" to "Welcome2!",
            "input_email" to "sam@")
        device.tap("btn_submit")
        assertEquals("Username must be at least 6 characters", error("input_username"))
        assertEquals("Password and confirm password must match", error("input_confirm_password"))
        assertEquals("Email Address must be a valid email address", error("input_email"))
        fill("input_username" to "samsmith", "input_confirm_password" to "Welcome1!", "input_email" to "sam.smith@example.com")
        device.tap("switch_terms_of_use")
        device.tap("btn_submit")
        assertNotNull(device.find("You must agree to the terms of use before proceeding."))
        // Nothing was created, and sign-up stays open.
        assertNull(user("samsmith"))
        assertEquals(SignupActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun appUserSignupCreatesTheAccountAndSignsIn() {
        // A seven-character password passes a configured minimum of six.
        device.server.clientConfig.getAsJsonObject("password").addProperty("min_length", 6)
        appUserSignup()
        fill("input_first_name" to "Kim", "input_last_name" to "Park", "input_email" to "kim.park@example.com",
            "input_password" to "Welc0m!", "input_confirm_password" to "Welc0m!")
        device.tap("switch_terms_of_use")
        device.tap("btn_submit")
        val created = user("kim.park@example.com")!!
        assertEquals("Kim", created["first_name"].asString)
        assertEquals("Park", created["last_name"].asString)
        // Signed in, the offer is declined, and home opens as the new user.
        assertTrue(device.tap("Not Now"))
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertEquals("kim.park@example.com", Petram.user?.username)
    }

    @Test
    fun appUserSignupChecksItsFieldsAndOpensItsLinks() {
        appUserSignup()
        // The number of users before the submits, to show that refused submits create nobody.
        val seeded = device.server.users.size
        // An empty submit sets a field error on each name and the email, and shows the terms
        // message.
        device.tap("btn_submit")
        assertEquals("Please enter your first name.", error("input_first_name"))
        assertEquals("Please enter your last name.", error("input_last_name"))
        assertEquals("Email Address must be a valid email address", error("input_email"))
        assertNotNull(device.find("You must agree to the terms of use before proceeding."))
        // The mismatch wording here differs from employee sign-up's.
        fill("input_password" to "welcome1!", "input_confirm_password" to "Welcome1!")
        device.tap("btn_submit")
        assertEquals("Password must contain an uppercase letter.", error("input_password"))
        assertEquals("The passwords do not match.", error("input_confirm_password"))
        assertEquals(seeded, device.server.users.size)
        // Each label opens a link outside the app under the server's base URL, recorded in tap
        // order.
        device.tap("label_terms_of_use")
        device.tap("label_electronic_records")
        assertEquals(listOf("${device.server.baseURL}legal/terms", "${device.server.baseURL}legal/records"),
            device.outside.map { it.dataString })
        assertEquals(NewUserActivity::class.java, device.top?.javaClass)
    }
}
