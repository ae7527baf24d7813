/*
 * Walks two-factor authentication through the UI: sign-in for mark, who already has it set up, and
 * the prompt for jane, who does not, leading to the email, SMS and authenticator set-ups. Codes
 * come from the server's lastCode, or for the authenticator from StubServer.totp over the secret
 * the server stored, so no code is read off the screen. Each step is checked on screen, by text or
 * by top activity, and in the server's user record through mfa.
 */
package com.dorvetor.petram

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorvetor.petram.activities.MFAOTPSetupActivity
import com.dorvetor.petram.activities.MFAPasscodeActivity
import com.dorvetor.petram.activities.MFAPromptActivity
import com.dorvetor.petram.activities.MFASetupActivity
import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.device.Device
import com.dorvetor.petram.stubserver.StubServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7 two-factor authentication: the passcode at sign-in, the prompt and the three set-ups. */
@RunWith(RobolectricTestRunner::class)
class MfaTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    /**
     * True when device.find locates a view for this text.
     */
    private fun sees(text: String) = device.find(text) != null

    /**
     * Opens Login from the navigation rather than from home's login button. It only submits the
     * credentials; each test checks what follows.
     */
    private fun signIn(username: String) {
        device.launch()
        assertTrue(device.tapNavigation() && device.tap("Login"))
        device.type("input_email", username)
        device.type("input_password", "Passw0rd!")
        device.tap("btn_login")
    }

    /**
     * The mfa object of the server's user record for this username. It is still null for jane
     * before any set-up is saved.
     */
    private fun mfa(username: String) = device.server.users.first { it["username"].asString == username }.getAsJsonObject("mfa")

    /**
     * Types the code into input_passcode and submits it with continue_btn.
     */
    private fun enterCode(code: String) {
        device.type("input_passcode", code)
        device.tap("continue_btn")
    }

    @Test
    fun signInWithMfaSendsACodeResendsItRefusesWrongOnesAndSignsInWithTheRightOne() {
        signIn("mark")
        assertEquals(MFAPasscodeActivity::class.java, device.top?.javaClass)
        assertTrue(sees("A verification code was sent to mark@example.com"))
        // The code sent at sign-in. mark stays signed out until a code is accepted.
        val first = device.server.lastCode("mark")!!
        assertFalse(Petram.isLoggedIn)

        device.tap("resend_btn")
        val resent = device.server.lastCode("mark")!!
        // Two digits are refused with the six-digit message.
        enterCode("12")
        assertTrue(sees("Enter your 6-digit code."))
        // Picks a wrong code: the first code if the resend changed it, otherwise the resent code
        // plus one, modulo a million, padded to six digits. For example, 000123 becomes 000124 and
        // 999999 becomes 000000.
        enterCode(if (first != resent) first else (resent.toInt() + 1).mod(1000000).toString().padStart(6, '0'))
        assertTrue(sees("invalid verification code, please try again with a valid code."))
        assertFalse(Petram.isLoggedIn)

        // The resent code signs mark in and stores a token for u-mark.
        enterCode(resent)
        assertTrue(Petram.isLoggedIn)
        assertEquals("u-mark", Petram.storage.loadToken(device.app)?.userId)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun emailSetupIsPrefilledRefusesAnEmptyAddressSavesTheChoiceAndVerifiesTheCode() {
        signIn("jane")
        assertEquals(MFAPromptActivity::class.java, device.top?.javaClass)
        device.tap("Email")
        assertEquals(MFASetupActivity::class.java, device.top?.javaClass)
        // The email field is prefilled with the account's address.
        assertEquals("jane@example.com", (device.find("input_mfa") as EditText).text.toString())

        // An empty address is refused before anything is saved, so mfa stays null.
        device.type("input_mfa", "")
        device.tap("btn_continue")
        assertTrue(sees("Please enter an email address."))
        assertEquals(null, mfa("jane"))

        // With the server stopped, the update fails with its message. The address is typed again
        // after the restart before continuing.
        device.server.stop()
        device.type("input_mfa", "jane.doe@example.com")
        device.tap("btn_continue")
        assertTrue(sees("Failed to update your account. Please try again."))
        device.server.start()

        device.type("input_mfa", "jane.doe@example.com")
        device.tap("btn_continue")
        // Saving records the new address and opens the passcode screen. The user's preference
        // reads email_pending until the code is verified.
        assertEquals("jane.doe@example.com", mfa("jane")["email"].asString)
        assertEquals(MFAPasscodeActivity::class.java, device.top?.javaClass)
        assertEquals("email_pending", Petram.user?.mfaPreference)

        // The sent code enables two-factor, returns to home and shows the set-up message.
        enterCode(device.server.lastCode("jane")!!)
        assertTrue(mfa("jane")["enabled"].asBoolean)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
        assertTrue(sees("Two-factor authentication is set up."))
    }

    @Test
    fun smsSetupSendsToThePrefilledNumberResendsAndRefusesAWrongCode() {
        signIn("jane")
        device.tap("Text Message (SMS)")
        assertEquals("+15555550110", (device.find("input_mfa") as EditText).text.toString())
        // Continue with the prefilled number saves type sms and that phone, and sends a code.
        device.tap("btn_continue")
        assertEquals("sms", mfa("jane")["type"].asString)
        assertEquals("+15555550110", mfa("jane")["phone"].asString)
        val sent = device.server.lastCode("jane")!!

        device.tap("resend_btn")
        assertTrue(sees("A verification code was sent to +15555550110"))
        val resent = device.server.lastCode("jane")!!
        // Uses the same wrong-code choice as sign-in. The SMS set-up refuses it with its own
        // wording, leaves mfa disabled and stays on the passcode screen.
        enterCode(if (sent != resent) sent else (resent.toInt() + 1).mod(1000000).toString().padStart(6, '0'))
        assertTrue(sees("Incorrect verification code, validation failed."))
        assertFalse(mfa("jane")["enabled"].asBoolean)
        assertEquals(MFAPasscodeActivity::class.java, device.top?.javaClass)
    }

    @Test
    fun authenticatorSetupShowsTheSecretAsAQrCodeCopiesItAndVerifiesACodeComputedFromIt() {
        signIn("jane")
        device.tap("Authenticator App")
        assertEquals(MFAOTPSetupActivity::class.java, device.top?.javaClass)
        // The copy button is hidden until a secret has been generated.
        assertEquals(View.GONE, device.top!!.findViewById<View>(R.id.btn_copy).visibility)
        device.tap("Generate Secret")
        // Generating saves the secret in the server's mfa record, where the test reads it.
        val secret = mfa("jane")["secret"].asString

        val qr = ((device.find("img_logo") as ImageView).drawable as BitmapDrawable).bitmap
        // Copies the QR bitmap's pixels and decodes them with ZXing. The text must be an otpauth
        // URI naming jane and holding the stored secret.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("otpauth://totp/Petram:jane?secret=$secret&issuer=Petram", text)
        assertTrue((device.find("promptview") as TextView).text.startsWith("Scan this QR code"))

        device.tap("Copy Secret")
        val clipboard = device.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy Secret puts exactly the stored secret on the clipboard and confirms it with a
        // message.
        assertEquals(secret, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(sees("Secret copied. Add it to your authenticator app."))

        device.tap("btn_continue")
        assertEquals(MFAPasscodeActivity::class.java, device.top?.javaClass)
        // Authenticator codes are not sent, so the resend button is hidden.
        assertEquals(View.GONE, device.top!!.findViewById<View>(R.id.resend_btn).visibility)
        // A TOTP computed from the secret, as an authenticator app would produce, enables
        // two-factor.
        enterCode(StubServer.totp(secret))
        assertTrue(mfa("jane")["enabled"].asBoolean)
        assertEquals(PageActivity::class.java, device.top?.javaClass)
    }
}
