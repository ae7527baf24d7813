/*
 * Walks the user through enrolling a one-time-password factor for the "preference" mode passed in
 * the launching intent. onCreate applies theme colours, shows a bundled logo (swapped for a remote
 * one by Picasso) and wires the continue and copy buttons. Tapping continue runs setupMFA, which
 * sends the mode to the API behind a blocking loading dialog. On success it saves the returned
 * user; if a TOTP secret comes back, it draws that secret as a QR code in the logo view, reveals
 * the copy button and points continue at passcode entry. The copy button only has something to
 * copy once setupMFA has stored totpSecret.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.UrlQuerySanitizer
import android.os.Binder
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.User
import com.dorvetor.petram.networking.MFAPreferencePayload
import com.dorvetor.petram.networking.UpdateUserMFAPayload
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

class MFAOTPSetupActivity: AppCompatActivity() {

    /**
     * Server-issued value shared between setupMFA, which sets it, and the copy button, which
     * parses it as a URL; it stays null until a response carries a secret.
     */
    var totpSecret: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mfa_otp_setup)

        // Null when the intent has no extras and "" when the key is missing; of the values checked
        // in this method, only "totp" changes the screen.
        val mode: String? = intent.extras?.getString("preference", "")

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val root = this.findViewById<View>(R.id.main_layout)
        // The !! means this screen throws at startup unless Petram.config is already loaded.
        root?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))

        val imageView = root?.findViewById<ImageView>(R.id.img_logo)
        val packageManager: PackageManager? = applicationContext?.packageManager
        // Looks up a drawable named "logo" in the package reported for the calling UID; the result
        // is shown right away and is reused below as Picasso's placeholder.
        val packageName: String? = packageManager?.getNameForUid(Binder.getCallingUid())
        val resId =  resources?.getIdentifier("logo", "drawable", packageName)
        val logo: Drawable? = resources?.getDrawable(resId!!)
        imageView?.setImageDrawable(logo)

        // The onboarding logo URL wins when present, otherwise the company logo URL is loaded; the
        // load is asynchronous, so the image can arrive after setupMFA has drawn the QR code.
        Petram.config?.let {

            var creator: RequestCreator

            when (val url = it.assets.logoOnboardingUrl?.toString()) {
                null -> {
                    creator = Picasso.get().load(it.assets.companyLogoUrl.toString())
                }
                else -> {
                    creator = Picasso.get().load(url)
                }
            }

            // fit() waits until the view is measured, and centerInside scales the image without
            // cropping; placeholder needs a non-null logo from the lookup above.
            creator
                .placeholder(logo!!)
                .fit()
                .centerInside()
                .noFade()
                .into(imageView)
        }

        val promptTextView = root?.findViewById<TextView>(R.id.promptview)
        promptTextView?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        val verifyButton = root?.findViewById<MaterialButton>(R.id.btn_continue)
        verifyButton?.setBackgroundTintList(Petram.config!!.theme.secondaryColorList())

        verifyButton?.setOnClickListener {
            setupMFA()
        }

        val copyButton = root?.findViewById<MaterialButton>(R.id.btn_copy)
        copyButton?.setBackgroundTintList(Petram.config!!.theme.secondaryColorList())
        // Hidden until setupMFA receives a secret and shows it again.
        copyButton?.visibility = View.GONE
        copyButton?.setOnClickListener {
            totpSecret?.let {

                val secret = UrlQuerySanitizer(it).getValue("secret")

                // A missing or blank parameter shows the same error as the outer elvis, which
                // covers the case where no secret has been received yet.
                if (secret == null || secret.isBlank()) {
                    IconSnackBar.error(applicationContext, R.string.message_noSecret, resources, root!!).show()
                } else {
                    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the extracted parameter goes on the clipboard, not the whole stored
                    // URL.
                    val clip = ClipData.newPlainText("TOTP Secret", secret)
                    clipboard.setPrimaryClip(clip)

                    IconSnackBar.success(applicationContext, R.string.message_otpPassword, resources, root!!).show()
                }
            } ?: IconSnackBar.error(applicationContext, R.string.message_noSecret, resources, root!!).show()
        }

        // Other modes keep the title and prompt from the layout.
        if (mode == "totp") {
            title = getText(R.string.title_setupOtp)

            promptTextView?.text = getText(R.string.message_completeEnrollment)
        }

    }

    /**
     * Pre-fills the MFA input with the user's preferred email or phone for the "email" and "sms"
     * modes, and only when the field is empty or blank, so text already typed is kept.
     */
    private fun updateInputField(user: User) {

        val inputField: TextInputEditText? = findViewById<TextInputEditText>(R.id.input_mfa)

        val mode: String? = intent.extras?.getString("preference", "")

        if (mode == "email") {
            if (inputField?.text == null || inputField.text!!.isBlank()) {
                inputField?.setText(user.preferredEmailAddress)
            }
        } else if (mode == "sms") {
            if (inputField?.text == null || inputField.text!!.isBlank()) {
                inputField?.setText(user.preferredMobilePhoneNumber)
            }
        }

    }

    /**
     * Builds and shows a spinner-plus-message dialog and returns it already showing; the caller
     * must dismiss it. A null message falls back to R.string.message_loggingIn.
     */
    private fun showLoadingDialog(message: String? = null): AlertDialog {

        // Create background layout
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Progress Bar
        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            setPadding(0, 0, 30, 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Message Text
        val textView = TextView(this).apply {
            text = message ?: getText(R.string.message_loggingIn)
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Add views to layout
        layout.addView(progressBar)
        layout.addView(textView)

        // Create and show dialog
        val dialogBuilder = AlertDialog.Builder(this).apply {
            // Back presses and outside taps can't close it, so only the returned dialog's
            // dismiss() ends it.
            setCancelable(false)
            setView(layout)
        }
        val dialog = dialogBuilder.create()
        dialog.show()

        // Resize dialog to fit content
        val window = dialog.window
        if (window != null) {
            // Once the dialog is showing, its window size is set to WRAP_CONTENT so it hugs the
            // spinner and text instead of using the default dialog width.
            val params = WindowManager.LayoutParams()
            params.copyFrom(window.attributes)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }

        return dialog
    }

    /**
     * Same dialog, but the text comes from a string resource; a null resId falls back to the
     * literal "Logging In ...".
     */
    private fun showLoadingDialog(resId: Int? = null): AlertDialog {

        // Create background layout
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Progress Bar
        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            setPadding(0, 0, 30, 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Message Text
        val textView = TextView(this).apply {
            text = resId?.let { getText(it) } ?: "Logging In ..."
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Add views to layout
        layout.addView(progressBar)
        layout.addView(textView)

        // Create and show dialog
        val dialogBuilder = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setView(layout)
        }
        val dialog = dialogBuilder.create()
        dialog.show()

        // Resize dialog to fit content
        val window = dialog.window
        if (window != null) {
            val params = WindowManager.LayoutParams()
            params.copyFrom(window.attributes)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }

        return dialog
    }

    private fun setupMFA() {

        // An Int argument, so the resource-id overload is the one chosen.
        val ld = showLoadingDialog(R.string.message_generatingSecret)

        val mode: String? = intent.extras?.getString("preference", "")

        val root: View? = this.findViewById(R.id.main_layout)

        // The !! throws if the activity was started without extras; an absent key still sends ""
        // as the preference.
        val mfaPayload = MFAPreferencePayload(mode!!)
        val payload = UpdateUserMFAPayload(mfaPayload)

        // Observed with this activity as lifecycle owner, so the callback is bound to the screen's
        // lifecycle.
        Petram.api.updateMFAPreference(applicationContext, payload).observe(this) { response ->

            ld.dismiss()

            // On error nothing else is applied and continue still calls setupMFA, so another tap
            // retries the whole request.
            response.error?.let {

                IconSnackBar.error(applicationContext, R.string.message_failedUpdateUser, resources, root!!).show()

                return@observe
            }

            // The returned user is both persisted and made the in-memory current user.
            response.user?.let { user ->

                Petram.storage.saveUser(applicationContext, user)

                Petram.user = user
            }

            // The screen only switches to the QR step when both mfaResponse and its totpSecret are
            // present; otherwise it stays as it was.
            response.mfaResponse?.let { mfa ->

                mfa.totpSecret?.let {

                    val totpSecret: String = it

                    this.totpSecret = totpSecret

                    val imageView = root?.findViewById<ImageView>(R.id.img_logo)
                    // Encodes the full stored value as plain text in a 200-pixel QR bitmap, which
                    // replaces the logo in the same ImageView.
                    val qrGenerator = QRGEncoder(totpSecret, null, "TEXT_TYPE", 200)
                    imageView?.let { Picasso.get().cancelRequest(it) } // a late logo must not replace the code
                    imageView?.setImageBitmap(qrGenerator.encodeAsBitmap())

                    val promptTextView = root?.findViewById<TextView>(R.id.promptview)
                    promptTextView?.text = getText(R.string.message_completeEnrollmentQR)

                    val copyButton = root?.findViewById<MaterialButton>(R.id.btn_copy)
                    copyButton?.visibility = View.VISIBLE

                    val verifyButton = root?.findViewById<MaterialButton>(R.id.btn_continue)
                    verifyButton?.setText(R.string.message_continue)
                    // Replacing the listener means a second tap opens passcode entry instead of
                    // requesting a new secret.
                    verifyButton?.setOnClickListener { showPasscodeEntry() }

                }

            }
        }

    }

    private fun showPasscodeEntry() {
        // Options for the passcode screen: "authenticated" as the first argument, the verify-code
        // title and a false flag; the router then opens that screen from this activity.
        val options = MFAPasscodeActivityOptions(
            "authenticated",
            null,
            null,
            getText(R.string.title_verifyCode).toString(),
            false
        )
        this.let { Petram.router.mfaPasscode(it, options) }
    }

}
