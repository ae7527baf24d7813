/*
 * Collects a six-character one-time passcode to finish a two-factor step, either during login
 * (type "login") or while confirming MFA for a signed-in user (type "authenticated"). Settings
 * arrive as a JSON string in the "options" intent extra and are parsed with Gson into
 * MFAPasscodeActivityOptions. The handlers re-read that extra rather than keeping it in a field.
 * onCreate themes the screen from Petram.config and, for login, requests a code at once. Continue
 * runs validate and then verifyCode, which leads either to loginWithMFA, fetchCurrentUser and a
 * router reload, or to completeMFASetup and the home route; each network call shows a
 * non-cancelable loading dialog that its LiveData observer dismisses first.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.graphics.Color
import android.os.Binder
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.chaos.view.PinView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.SnackMessage
import com.dorvetor.petram.SnackMessageType
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.networking.MFAPayload
import com.dorvetor.petram.networking.OTPPayload
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.squareup.picasso.Picasso

/**
 * Holds no fields: the options live in the intent extra, and the passcode lives in the PinView, so
 * every method looks both up again when it needs them.
 */
class MFAPasscodeActivity : AppCompatActivity() {

    // Parses JSON into the reified type
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfapasscode)

        // The "options" extra must be present: if it is missing, optionsData is null and the !! on
        // the next line throws before any view is set up.
        val optionsData = intent.getExtras()?.getString("options", "")
        // The target type comes from the declared variable, through the reified fromJson helper
        // above.
        val options: MFAPasscodeActivityOptions = Gson().fromJson(optionsData!!)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // A null title in the options falls back to the completeLogin string resource; otherwise
        // the given text is used as it is.
        if (options.title == null) {
            title = getText(R.string.title_completeLogin)
        } else {
            title = options.title
        }

        val mainView = findViewById<View>(R.id.main_layout)
        mainView?.apply {
            // Theme colours are strings given to Color.parseColor, which throws
            // IllegalArgumentException on an unparseable value, and the !! requires Petram.config
            // to be set before this screen opens.
            setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))
        }
        val imgView = mainView?.findViewById<ImageView>(R.id.img_logo)
        // Looks up a drawable named "logo" in the package whose name the package manager reports
        // for the calling uid; getIdentifier returns 0 when no such resource exists.
        val resId = resources.getIdentifier(
            "logo", "drawable",
            applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
        )
        // This bundled logo is shown at once and is also Picasso's placeholder while the remote
        // image downloads.
        val drawable = resources.getDrawable(resId)
        imgView?.setImageDrawable(drawable)
        // The if/else is an expression: each branch yields a RequestCreator, and the chained
        // placeholder, fit, centerInside, noFade and into calls apply to whichever was chosen. The
        // onboarding URL wins, and the company logo URL is used only when it is null.
        Petram.config?.let {
            if (it.assets.logoOnboardingUrl == null) {
                Picasso.get()
                    .load(it.assets.companyLogoUrl.toString())
            } else {
                Picasso.get()
                    .load(it.assets.logoOnboardingUrl.toString())
            }
                .placeholder(drawable)
                .fit()
                .centerInside()
                .noFade()
                .into(imgView)
        }

        val codeInput = mainView?.findViewById<PinView>(R.id.input_passcode)
        codeInput?.setAnimationEnable(true) // start animation when adding text
        codeInput?.setItemBackgroundColor(Color.WHITE)
        codeInput?.setLineColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        // Starting empty means validate judges only what the user types on this screen.
        codeInput?.setText("")

        val promptView = mainView?.findViewById<TextView>(R.id.promptview)
        promptView?.apply {
            setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        }

        // The resend button and the verification prompt go together, so a screen without resend
        // shows the plainer enter-code prompt.
        if (options.showResendButton) {
            promptView?.setText(R.string.prompt_enterVerification)
        } else {
            promptView?.setText(R.string.prompt_enterCode)
        }

        // This runs after the prompt choice above, so a non-null message from the options replaces
        // either default prompt.
        options.message?.let {
            promptView?.setText(options.message)
        }

        mainView?.findViewById<MaterialButton>(R.id.continue_btn)?.apply {
            backgroundTintList = Petram.config!!.theme.secondaryColorList()
        }?.setOnClickListener {
            verifyCode()
        }
        // The resend click re-parses the options from the intent at click time instead of
        // capturing the local options value.
        mainView?.findViewById<MaterialButton>(R.id.resend_btn)?.apply {
            backgroundTintList = Petram.config!!.theme.secondaryColorList()
        }?.setOnClickListener {
            val optionsData = intent.getExtras()?.getString("options", "")
            val options: MFAPasscodeActivityOptions = Gson().fromJson(optionsData!!)
            resendCode(options)
        }

        // The button is given its tint and listener first, then hidden when resend is not offered.
        if (!options.showResendButton) {
            mainView?.findViewById<MaterialButton>(R.id.resend_btn)?.apply {
                visibility = View.GONE
            }
        }

        // Determine what kind of login this is
        // Was this triggered by a login or by trying to re-enable mfa?
        if (options.type.equals("login")) {
            // For a login the first code is requested as soon as the screen opens, using the
            // username and password carried in the options.
            resendCode(options)
        } else {
            // For any other type no code is sent automatically; the user has the up arrow and, if
            // shown, the resend button.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    // region Verification

    private fun validate(): Boolean {
        // Both checks always run, so an empty field fails both and both error calls run, while
        // "12345" fails only the length check.
        var valid = true
        val codeInput = findViewById<PinView>(R.id.input_passcode)
        val mainView = findViewById<View>(R.id.main_layout)

        // Code field not filled in
        if (codeInput.text!!.isEmpty()) {
            IconSnackBar.error(
                applicationContext,
                R.string.message_emptyCode,
                resources,
                mainView
            )
                .show()
            valid = false
        }

        // Code is not six characters long
        if (codeInput.text?.length != 6) {
            IconSnackBar.error(
                applicationContext,
                R.string.prompt_enterCode,
                resources,
                mainView
            )
                .show()
            valid = false
        }

        return valid
    }

    private fun verifyCode() {
        // The keyboard is hidden before validation, so it goes away whether or not the code is
        // accepted.
        val imm: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<PinView>(R.id.input_passcode).windowToken, 0)

        if (validate() == false) {
            return
        }

        val optionsData = intent.getExtras()?.getString("options", "")
        val options: MFAPasscodeActivityOptions = Gson().fromJson(optionsData!!)

        val codeInput = findViewById<PinView>(R.id.input_passcode)
        val codeStr = codeInput.text.toString()

        // After validation, a type other than "login" or "authenticated" matches neither branch,
        // and nothing further happens.
        if (options.type == "login") {
            loginWithMFA(codeStr, options)
        } else if (options.type == "authenticated") {
            completeMFASetup(codeStr)
        }
    }

    private fun loginWithMFA(code: String, options: MFAPasscodeActivityOptions) {
        // The typed passcode is wrapped as an OTP payload inside the MFA payload that the login
        // call sends with the credentials.
        val mfaPayload = MFAPayload(
            OTPPayload(
                passcode = code
            )
        )

        val loadingDlg = showLoadingDialogRes()
        // A login-type options object must carry both username and password; a null value makes !!
        // throw before the request is sent.
        val username = options.username!!
        val password = options.password!!
        // The LiveData is observed with this activity as the lifecycle owner, so the callback runs
        // only while the activity is started and is removed when it is destroyed.
        Petram.api.login(applicationContext, username, password, mfaPayload)
            .observe(
            this,
            Observer { response ->
                loadingDlg.dismiss()
                val mainView = findViewById<View>(R.id.main_layout)
                // On error, a loginFailed event is tracked and the server's detail text is shown,
                // and the early return leaves the token unsaved.
                response.error?.let {
                    Petram.analytics.track(AnalyticEvent.loginFailed(applicationContext))
                    IconSnackBar.error(
                        applicationContext,
                        it.detail,
                        resources,
                        mainView
                    )
                        .show()
                    return@Observer
                }
                // A response without an error is expected to carry a token; a null token makes !!
                // throw here.
                val token = response.token!!
                // The token is written to storage and to Petram.token before fetchCurrentUser
                // runs, which then reads the user id from it.
                Petram.storage.saveToken(applicationContext, token)
                Petram.token = token
                fetchCurrentUser(token)
            },
        )
    }

    private fun completeMFASetup(code: String) {
        val loadingDlg = showLoadingDialogRes(R.string.message_verifyingCode)
        val payload = MFAPayload(
            OTPPayload(
                passcode = code,
            )
        )
        // The passcode is sent to the authenticated-MFA verification endpoint; no credentials are
        // needed, unlike the login path.
        Petram.api.verifyAuthenticatedMFA(payload).observe(
            this,
            Observer {
                loadingDlg.dismiss()
                val mainView = findViewById<View>(R.id.main_layout)
                it.error?.let {
                    IconSnackBar.error(
                        applicationContext,
                        it.detail,
                        resources,
                        mainView
                    )
                        .show()
                    return@Observer
                }
                // Success leaves this screen through the router to home, passing a success snack
                // message for the next screen to show.
                Petram.router.home(
                    this,
                    SnackMessage(
                        type = SnackMessageType.Success,
                        resID = R.string.message_twoFactorSuccess,
                    )
                )
            }
        )
    }

    // endregion

    // region MFA

    private fun resendCode(options: MFAPasscodeActivityOptions) {
        // For a login, the username and password are sent again to ask the server for a fresh
        // code.
        if (options.type == "login") {
            val username = options.username!!
            val password = options.password!!
            val loadingDlg = showLoadingDialogRes(R.string.message_sendingCode)
            Petram.api.triggerLoginMFA(
                applicationContext,
                username,
                password,
            ).observe(
                this,
                Observer { response ->
                    loadingDlg.dismiss()
                    val mainView = findViewById<View>(R.id.main_layout)
                    response.error?.let {
                        // A failed resend is tracked as loginFailed, the same event as a failed
                        // code entry.
                        Petram.analytics.track(AnalyticEvent.loginFailed(applicationContext))
                        IconSnackBar.error(
                            applicationContext,
                            it.detail,
                            resources,
                            mainView
                        )
                            .show()
                        return@Observer
                    }
                    // On success the server's own message is shown when mfaResponse is present;
                    // otherwise the dialog simply closes.
                    response.mfaResponse?.let {
                        IconSnackBar.success(
                            applicationContext,
                            it.message,
                            resources,
                            mainView
                        ).show()
                    }
                },
            )
        } else if (options.type == "authenticated") {
            // The authenticated branch sends no credentials, and a type matching neither branch
            // makes no request.
            val loadingDlg = showLoadingDialogRes(R.string.message_sendingCode)
            Petram.api.triggerAuthenticatedMFA().observe(
                this,
                Observer { response ->
                    loadingDlg.dismiss()
                    val mainView = findViewById<View>(R.id.main_layout)
                    response.error?.let {
                        // This branch also tracks the loginFailed event on error, as the login
                        // branch does.
                        Petram.analytics.track(AnalyticEvent.loginFailed(applicationContext))
                        IconSnackBar.error(
                            applicationContext,
                            it.detail,
                            resources,
                            mainView
                        )
                            .show()
                        return@Observer
                    }
                    response.mfaResponse?.let {
                        IconSnackBar.success(
                            applicationContext,
                            it.message,
                            resources,
                            mainView
                        ).show()
                    }
                }
            )
        }
    }

    // endregion

    // region User

    private fun fetchCurrentUser(token: Token) {
        val mainView = findViewById<View>(R.id.main_layout)
        // The user is fetched by the id carried in the token just received.
        Petram.api.currentUser(applicationContext, token.userId)
            .observe(this, Observer { response ->
                response.error?.let {
                    IconSnackBar.error(
                        applicationContext,
                        it.detail,
                        resources,
                        mainView
                    )
                        .show()
                    return@Observer
                }
                // A response without an error must carry a user; it is saved to storage and then
                // set on Petram.user.
                Petram.storage.saveUser(applicationContext, response.user!!)
                Petram.user = response.user!!

                // Sync the notification token
                Petram.messagingToken?.let {
                    Petram.api.registerToken(applicationContext, it)
                }

                Petram.analytics.track(AnalyticEvent.loggedIn(applicationContext))

                // The reload runs last, after the user is stored and the loggedIn event is
                // tracked.
                Petram.router.reload(this)
            })
    }

    // endregion

    // region Dialogs

    private fun showLoadingDialog(message: String? = null): AlertDialog {
        // Builds the same spinner-and-text dialog as showLoadingDialogRes, but from a literal
        // string instead of a resource id.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER

        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // setPadding takes raw pixels, so the 30 is not scaled for screen density.
        linearLayout.setPadding(30, 30, 30, 30)
        linearLayout.gravity = Gravity.CENTER
        linearLayout.layoutParams = layoutParams

        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        // The right padding of 30 pixels separates the spinner from the text beside it.
        progressBar.setPadding(0, 0, 30, 0)
        progressBar.layoutParams = layoutParams

        val textView = TextView(this)
        val textViewParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textViewParams.gravity = Gravity.CENTER
        // A null message falls back to the loggingIn string resource.
        message?.let {
            textView.text = it
        } ?: run {
            textView.setText(R.string.message_loggingIn)
        }
        textView.setTextColor(Color.parseColor("#000000"))
        textView.textSize = 20f
        textView.layoutParams = textViewParams

        linearLayout.addView(progressBar)
        linearLayout.addView(textView)

        val dialogBuilder = AlertDialog.Builder(this)
        // A non-cancelable dialog cannot be closed with back or an outside tap; only the caller's
        // dismiss() removes it.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(linearLayout)
        val dialog = dialogBuilder.create()
        dialog.show()

        val window = dialog.window
        if (window != null) {
            // Copies the window's current attributes, then overrides only width and height to wrap
            // content, so the dialog shrinks to the spinner and text.
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
        return dialog
    }

    /**
     * Works like showLoadingDialog but takes a string resource id; a null id falls back to the
     * loggingIn string, and every network call in this activity uses this variant.
     */
    private fun showLoadingDialogRes(@StringRes messageRes: Int? = null): AlertDialog {
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER

        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.setPadding(30, 30, 30, 30)
        linearLayout.gravity = Gravity.CENTER
        linearLayout.layoutParams = layoutParams

        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, 30, 0)
        progressBar.layoutParams = layoutParams

        val textView = TextView(this)
        val textViewParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textViewParams.gravity = Gravity.CENTER
        messageRes?.let {
            textView.setText(it)
        } ?: run {
            textView.setText(R.string.message_loggingIn)
        }
        textView.setTextColor(Color.parseColor("#000000"))
        textView.textSize = 20f
        textView.layoutParams = textViewParams

        linearLayout.addView(progressBar)
        linearLayout.addView(textView)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(linearLayout)
        val dialog = dialogBuilder.create()
        dialog.show()

        val window = dialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
        return dialog
    }

    // endregion
}
