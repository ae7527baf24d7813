package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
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

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.User
import com.dorvetor.petram.networking.MFAPreferencePayload
import com.dorvetor.petram.networking.UpdateUserMFAPayload
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.squareup.picasso.Picasso

/**
 * Screen for entering the email address or mobile number used for multi-factor codes; the
 * "preference" intent extra picks which one, and a successful update hands off to the passcode
 * screen.
 */
class MFASetupActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfa_setup)

        // A missing extra becomes "", which matches neither "email" nor "sms", so the title and
        // prompt keep their layout defaults.
        val preference: String? = intent.extras?.getString("preference") ?: ""

        setSupportActionBar(findViewById(R.id.toolbar))
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        val layout = findViewById<View>(R.id.main_layout)
        // Petram.config must be set before this screen opens; each !! on it here throws if it is
        // null.
        layout?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))

        var primaryLogo = layout?.findViewById<ImageView>(R.id.img_logo)
        val packageManager: PackageManager? = applicationContext?.packageManager
        // The package name comes from the calling uid and is only used to look up the bundled
        // "logo" drawable below.
        val packageName: String? = packageManager?.getNameForUid(Binder.getCallingUid())
        var resourceId = resources?.getIdentifier("logo", "drawable", packageName)
        // This local drawable is shown at once and is also the Picasso placeholder while a remote
        // logo loads.
        var logo = resources?.getDrawable(resourceId!!)

        primaryLogo?.setImageDrawable(logo)

        // The onboarding logo URL is used when it is non-null; otherwise the company logo URL is
        // loaded into the same view.
        Petram.config?.let {
            var url = it.assets.logoOnboardingUrl

            // Inside this let, it is the URL; in the run branch, it is still the config, which is
            // how companyLogoUrl is reached.
            url?.let {
                Picasso.get()
                    .load(it.toString())
                    .placeholder(logo!!)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(primaryLogo)
            } ?: run {
                Picasso.get()
                    .load(it.assets.companyLogoUrl.toString())
                    .placeholder(logo!!)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(primaryLogo)
            }
        }

        var promptText = layout?.findViewById<TextView>(R.id.promptview)
        promptText?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        val mfaInput = findViewById<TextInputEditText>(R.id.input_mfa)
        mfaInput?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        // Buttons
        val submitButton = layout?.findViewById<MaterialButton>(R.id.btn_continue)
        submitButton?.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        // All validation and the network call happen in setupMFA, so the button only forwards the
        // click.
        submitButton?.setOnClickListener {
            setupMFA()
        }

        if (preference == "email") {
            setTitle(getText(R.string.title_setupEmail))
            promptText?.setText(R.string.message_enterEmail)
        } else if (preference == "sms") {
            setTitle(getText(R.string.title_setupSMS))
            promptText?.setText(R.string.message_enterMobile)
        }

        // Prefill the input with the current user's contact details
        var user = Petram.user
        // With no signed-in user there is no fetch and the field stays empty; the observer is tied
        // to this activity's lifecycle, so results after destruction are dropped.
        user?.let { it ->
            Petram.api.currentUser(context = this.applicationContext, userID = it.id)
                .observe(this, Observer { result ->
                    result.user?.let { user ->
                        updateInputField(user)
                    }
                })
        }

    }

    /**
     * Re-reads the preference from the intent instead of sharing it with onCreate; the field is
     * filled only while blank, so text the user typed before the fetch returned is kept.
     */
    private fun updateInputField(user: User) {
        var mfaInput = findViewById<TextInputEditText>(R.id.input_mfa)
        val preference = intent.extras?.getString("preference") ?: ""

        if (preference == "email") {
            if (mfaInput?.text.isNullOrBlank()) {
                mfaInput?.setText(user.preferredEmailAddress)
            }
        } else if (preference == "sms") {
            if (mfaInput?.text.isNullOrBlank()) {
                mfaInput?.setText(user.preferredMobilePhoneNumber)
            }
        }
    }

    /**
     * Builds a non-cancelable spinner dialog with a text message; a null message falls back to
     * message_loggingIn. The caller owns the returned dialog and must dismiss it.
     */
    private fun showLoadingDialog(message: String? = null): AlertDialog {
        val padding = 30

        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            setPadding(0, 0, padding, 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val messageTextView = TextView(this).apply {
            if (message != null) {
                text = message
            } else {
                text = getText(R.string.message_loggingIn)

            }
            // The colour is fixed to black, not taken from the theme, since it sits on the
            // dialog's own background.
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        linearLayout.addView(progressBar)
        linearLayout.addView(messageTextView)

        val builder = AlertDialog.Builder(this).apply {
            // Back presses and outside taps cannot close it, so every code path that shows it must
            // call dismiss.
            setCancelable(false)
            setView(linearLayout)
        }

        val dialog = builder.create()
        dialog.show()
        // Runs after show(), once the dialog window exists; copying the current attributes first
        // keeps every other window setting and only narrows the size to wrap the content.
        dialog.window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        return dialog
    }

    /**
     * Same dialog as the String overload, but the message is a string resource id; setupMFA uses
     * this one with message_configuring.
     */
    private fun showLoadingDialog(resource: Int? = null): AlertDialog {
        val padding = 30

        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            setPadding(0, 0, padding, 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val messageTextView = TextView(this).apply {
            if (resource != null) {
                setText(resource)
            } else {
                text = getText(R.string.message_loggingIn)

            }
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        linearLayout.addView(progressBar)
        linearLayout.addView(messageTextView)

        val builder = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setView(linearLayout)
        }

        val dialog = builder.create()
        dialog.show()
        dialog.window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        return dialog
    }

    /**
     * Shows the loading dialog first, then validates, builds the payload and sends it; each early
     * return dismisses the dialog, since it cannot be cancelled by the user.
     */
    private fun setupMFA() {
        val loading = showLoadingDialog(R.string.message_configuring)
        val preference = intent.extras?.getString("preference") ?: ""
        val mfaInput = findViewById<TextInputEditText>(R.id.input_mfa)
        val rootView = findViewById<View>(R.id.main_layout)

        // A blank field only stops the flow for "email" or "sms"; any other preference value skips
        // this check and goes on to build a payload.
        if (mfaInput.text.isNullOrBlank()) {
            if (preference == "email") {
                IconSnackBar.error(this.applicationContext, R.string.message_emptyEmail, this.resources, rootView).show()
                loading.dismiss()
                return
            } else if (preference == "sms") {
                IconSnackBar.error(this.applicationContext, R.string.message_emptyPhone, this.resources, rootView).show()
                loading.dismiss()
                return
            }
        }

        var payload: UpdateUserMFAPayload
        // The entered text goes into exactly one contact field. For example, preference "sms" with
        // input "0123" gives type "sms", phone "0123", email null.
        if (preference == "email") {
            payload = UpdateUserMFAPayload(
                preference = MFAPreferencePayload(
                    type = preference,
                    phone = null,
                    email = mfaInput.text.toString()
                )
            )
        } else if (preference == "sms") {
            payload = UpdateUserMFAPayload(
                preference = MFAPreferencePayload(
                    type = preference,
                    phone = mfaInput.text.toString(),
                    email = null
                )
            )
        } else {
            // Any other preference value, "" included, builds the same phone-shaped payload as
            // "sms", with type set to that value.
            payload = UpdateUserMFAPayload(
                preference = MFAPreferencePayload(
                    type = preference,
                    phone = mfaInput.text.toString(),
                    email = null
                )
            )
        }

        // The dialog is dismissed before the result is looked at, so it closes on both success and
        // failure.
        Petram.api.updateMFAPreference(this.applicationContext, payload)
            .observe(this, Observer { result ->
                loading.dismiss()
                // errorSheet doubles as a flag: when the result carries an error, it is set and
                // the success branch is skipped.
                var errorSheet: Snackbar? = null
                result.error?.let { _ ->
                    errorSheet = IconSnackBar.error(this.applicationContext, R.string.message_failedUpdateUser, this.resources, rootView).apply { show() }
                }

                if (errorSheet == null) {
                    // On success the user is saved to storage and also set on Petram.user, so
                    // later reads see the new MFA details. If the result has neither an error nor
                    // a user, only the dialog is dismissed.
                    result.user?.let { user ->
                        Petram.storage.saveUser(applicationContext, user)
                        Petram.user = user

                        showPasscodeEntry()
                    }
                }
            })

    }

    /**
     * Starts the passcode check for an already-authenticated session, so no username or password
     * is passed; the resend button lets a new code be requested.
     */
    private fun showPasscodeEntry() {
        val options = MFAPasscodeActivityOptions(
            type = "authenticated",
            username = null,
            password = null,
            title = getText(R.string.title_verifyCode).toString(),
            showResendButton = true
        )
        Petram.router.mfaPasscode(activity = this, options = options)
    }
}
