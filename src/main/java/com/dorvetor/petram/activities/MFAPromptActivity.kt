/*
 * Shows a themed screen asking the user to pick an email, SMS or authenticator-app second factor,
 * and each choice hands off to the router's mfaSetup with a method key. Colours and the logo come
 * from Petram.config, which onCreate forces non-null. The "mandatory" intent extra decides whether
 * back and close may leave the screen. When it is set, close counts dismissals through the
 * config's prompt counter and routes home with a message about the deferrals left.
 */
package com.dorvetor.petram.activities

import android.graphics.Color
import android.os.Binder
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.SnackMessage
import com.dorvetor.petram.SnackMessageType
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.squareup.picasso.Picasso

class MFAPromptActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfa_prompt)
        title = getText(R.string.title_secureLogin)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val mainLayout = findViewById<View>(R.id.main_layout)
        mainLayout?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))

        val logoImg = mainLayout?.findViewById<ImageView>(R.id.img_logo)
        // The "logo" drawable is looked up in the package the package manager names for Binder's
        // calling uid. If getIdentifier finds nothing it returns 0, and getDrawable(0) throws.
        val packageName: String? = applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
        val resourceId = resources?.getIdentifier("logo", "drawable", packageName)
        val placeholder = resources?.getDrawable(resourceId!!)
        logoImg?.setImageDrawable(placeholder)
        // The bundled logo stays as the placeholder while Picasso loads the remote image.
        // logoOnboardingUrl is used when set, and companyLogoUrl otherwise.
        Petram.config?.let {
            val logoUrl = it.assets.logoOnboardingUrl
            if (logoUrl != null) {
                Picasso
                    .get()
                    .load(logoUrl.toString())
                    .placeholder(placeholder!!)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(logoImg)
            } else {
                Picasso
                    .get()
                    .load(it.assets.companyLogoUrl.toString())
                    .placeholder(placeholder!!)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(logoImg)
            }
        }
        mainLayout?.findViewById<TextView>(R.id.promptview)?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        // All four buttons, close included, share the config's secondary colour tint.
        val chooseEmailBtn = mainLayout?.findViewById<MaterialButton?>(R.id.btn_email)
        chooseEmailBtn?.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        chooseEmailBtn?.setOnClickListener {
            chooseEmail()
        }

        val chooseSMSBtn = mainLayout?.findViewById<MaterialButton?>(R.id.btn_sms)
        chooseSMSBtn?.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        chooseSMSBtn?.setOnClickListener {
            chooseSMS()
        }

        val chooseOTPBtn = mainLayout?.findViewById<MaterialButton?>(R.id.btn_totp)
        chooseOTPBtn?.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        chooseOTPBtn?.setOnClickListener {
            chooseOTP()
        }

        val closeBtn = mainLayout?.findViewById<MaterialButton?>(R.id.btn_close)
        closeBtn?.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        closeBtn?.setOnClickListener {
            close()
        }
    }

    override fun onBackPressed() {
        val args = intent.extras
        // With no extras the prompt is optional, as in close(), so back leaves it.
        val required = if (args != null) { args.getBoolean("mandatory", false) } else { false }

        // A mandatory prompt swallows back presses, so the user can leave only through close or
        // one of the setup choices.
        if(!required) {
            super.onBackPressed()
        }
    }

    private fun chooseEmail() {
        // The keys "email", "sms" and "totp" are the only values this screen passes to mfaSetup.
        Petram.router.mfaSetup(this, "email")
    }

    private fun chooseSMS() {
        Petram.router.mfaSetup(this, "sms")
    }

    private fun chooseOTP() {
        Petram.router.mfaSetup(this, "totp")
    }

    private fun close() {
        val args = intent.extras
        // This reads the same extra with the same default as onBackPressed, so back and close
        // agree on when the screen may simply finish.
        val required = if (args != null) { args.getBoolean("mandatory", false) } else { false }


        if(!required) {
            this.finish()
        } else {
            var snackMessage: SnackMessage? = null
            val decorView = window.decorView
            val mainLayout = decorView.findViewById<View>(android.R.id.content).rootView

            val mfaRequired = Petram.config!!.mfa.required()
            val alreadyInProcess = Petram.user?.mfaSetupInProgress() ?: false
            // In this branch required is already true, so the test turns on config requiring MFA
            // and no setup already running. If it fails, snackMessage stays null and home is
            // opened with no message.
            if(mfaRequired && !alreadyInProcess && required) {
                // The count is read before it is incremented. Once it reaches 5, close shows an
                // error snackbar and returns, leaving the user on this screen.
                val promptCount = Petram.config!!.mfa.promptCount(applicationContext)

                if(Petram.config!!.mfa.required()) {
                    // Have we permanently dismissed, or are we allowing them to quit for the time being?
                    if(promptCount >= 5) {
                        // We have dismissed
                        val snackBar = IconSnackBar.error(applicationContext, R.string.message_twoFactorMandatory, resources, findViewById(R.id.main_layout))
                        snackBar.show()
                        return
                    }
                }

                // Just dismissed. Track and reveal remaining count
                val closeCount = Petram.config!!.mfa.incrementPromptCount(applicationContext)

                // The count returned by incrementPromptCount sets the wording. For example, 3
                // gives remaining 2 and the formatted message with 2. A count of 4 gives the defer
                // message, and 5 gives the configure message.
                val remaining = 5 - closeCount
                if(remaining == 0) {
                    snackMessage = SnackMessage(SnackMessageType.Info, null, R.string.message_configureTwoFactor)
                } else if(remaining == 1) {
                    snackMessage = SnackMessage(SnackMessageType.Info, null, R.string.message_deferTwoFactor)
                } else {
                    snackMessage = SnackMessage(SnackMessageType.Info, getString(R.string.message_deferTwoFactorSetting, remaining))
                }
            }

            // Home is routed whenever the dismissal limit was not hit, whether or not a message
            // was built.
            Petram.router.home(this, snackMessage)

        }
    }
}
