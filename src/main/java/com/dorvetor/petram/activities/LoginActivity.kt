/*
 * Builds the sign-in screen and drives two flows from it: signing in and requesting a forgotten
 * login. onCreate colours the views from Petram.config, shows a bundled logo while Picasso loads a
 * remote one, and wires the sign-in, close and forgot controls. A sign-in goes login, then
 * validate, then a blocking progress dialog, then Petram.api.login. On success the token is
 * stored, then fetchCurrentUser stores the user, registers the messaging token and reloads the
 * router. The forgot flow goes showForgotDialog, then forgotPassword, then Petram.api.forgot.
 * Every path dereferences Petram.config with !!, so it must be set before this activity starts.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Binder
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.input
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.networking.ErrorType
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

class LoginActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The layout has to be inflated first, because every findViewById call below depends on
        // it.
        setContentView(R.layout.activity_login)

        setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))

        // The layout is looked up as nullable, so the blocks below that start from mainLayout are
        // skipped if it is absent. The password layout and the two text fields are looked up on
        // the activity instead.
        val mainLayout = this.findViewById<View?>(R.id.main_layout)

        // Background color for screen
        mainLayout?.run {
            this.setBackgroundColor(
                Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor)
            )
        }

        // There is one state set, enabled, mapped to secondaryColor. Color.parseColor throws
        // IllegalArgumentException if the configured string is not a parseable colour.
        val colorList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(Color.parseColor(Petram.config!!.theme.secondaryColor))
        )

        // There is no safe call here, so the inflated layout must contain input_password_layout.
        findViewById<TextInputLayout>(R.id.input_password_layout).run {
            this.setPasswordVisibilityToggleTintList(colorList)
        }

        // We'll use the app logo as a placeholder / default image until
        // the correct one loads.
        val logoSrc = resources.getIdentifier(
            "logo", "drawable",
            this.applicationContext.packageManager.getNameForUid(Binder.getCallingUid())
        )

        // getIdentifier returns 0 when no match exists, and getDrawable then throws
        // Resources.NotFoundException, so onCreate relies on that drawable being found.
        val placeholder = resources.getDrawable(logoSrc)

        // Enterprise logo
        val logoView = mainLayout?.findViewById<ImageView>(R.id.img_logo)
        // The placeholder is set at once so the logo area is filled before Picasso delivers the
        // remote image.
        logoView?.setImageDrawable(placeholder)

        // Custom logo for onboarding, company logo otherwise
        Petram.config?.run {
            // The onboarding logo URL takes priority, and the company logo URL is used only when
            // it is null.
            val logoUrl = this.assets.logoOnboardingUrl ?: this.assets.companyLogoUrl

            Picasso.get()
                .load(logoUrl.toString())
                .placeholder(placeholder!!)
                .fit()
                .centerInside()
                .noFade()
                .into(logoView)
        }

        // SIGN IN button
        mainLayout?.findViewById<MaterialButton>(R.id.btn_login)?.run {
            // login runs validation first, so a tap with an empty field only shows field errors.
            this.setOnClickListener { this@LoginActivity.login() }
            this.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        }

        // Close button
        mainLayout?.findViewById<ImageButton>(R.id.close_button)?.run {
            val drawable = IconicsDrawable(this@LoginActivity.applicationContext)
                .icon(FontAwesome.Icon.faw_times)
                .color(Color.WHITE)
                .sizeDp(30)
                .paddingDp(5)

            this.setImageDrawable(drawable)
            // Closing does not sign in; it hands the user to the router's home screen.
            this.setOnClickListener { Petram.router.home(this@LoginActivity) }
        }

        // Forgot link
        mainLayout?.findViewById<TextView>(R.id.link_forgot).run {
            this?.setTextColor(
                Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor)
            )

            this?.setOnClickListener { this@LoginActivity.showForgotDialog() }
        }

        // Email text field
        this.findViewById<TextInputEditText>(R.id.input_email)?.run {
            this.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        }

        // Password text field
        this.findViewById<TextInputEditText>(R.id.input_password)?.run {
            this.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        }
    }

    /**
     * Builds a MaterialDialog with a lock icon and one text input. The entered text goes to
     * forgotPassword when the positive button is pressed.
     */
    private fun showForgotDialog()
    {
        this.findViewById<View>(R.id.main_layout).run {
            val lockDrawable = IconicsDrawable(this@LoginActivity.applicationContext)
                .icon(FontAwesome.Icon.faw_lock)
                .color(Color.BLACK)
                .sizeDp(30)
                .paddingDp(5)

            MaterialDialog(this@LoginActivity).show {
                setOnShowListener {
                    // This is an exact string comparison, so the action buttons are recoloured
                    // only when primaryColor is the string "#ffffff" in lowercase.
                    if (Petram.config!!.theme.primaryColor == "#ffffff") {
                        this.getActionButton(WhichButton.NEGATIVE).setTextColor(
                            Color.parseColor(Petram.config!!.theme.secondaryColor)
                        )

                        this.getActionButton(WhichButton.POSITIVE).setTextColor(
                            Color.parseColor(Petram.config!!.theme.secondaryColor)
                        )
                    }
                }

                title(R.string.title_forgotLogin)
                message(R.string.message_enterUsername)
                icon(null, lockDrawable)
                // The callback ignores the dialog argument and passes the raw text on. Empty input
                // is rejected later, in forgotPassword.
                input(hintRes = R.string.input_usernameEmail) { _, charSequence ->
                    val text = charSequence.toString()
                    this@LoginActivity.forgotPassword(text)
                }
                positiveButton(R.string.option_send)
                negativeButton(R.string.option_cancel)
            }
        }
    }

    /**
     * An empty field only shows an error. Otherwise tracks the request, then shows the server's
     * error detail or a check-your-email message.
     */
    private fun forgotPassword(usernameOrEmail: String)
    {
        val layout = this.findViewById<View>(R.id.main_layout)

        // isEmpty is used rather than isBlank, so whitespace-only input such as " " is sent to the
        // server.
        if (usernameOrEmail.isEmpty()) {
            IconSnackBar.error(
                this.applicationContext,
                R.string.error_emptyEmail_usernameSpecified,
                this.resources,
                layout
            ).show()
            return
        }

        // The event is tracked before the request, so it is recorded whether or not the request
        // succeeds.
        Petram.analytics.track(
            AnalyticEvent.forgotLogin(this.applicationContext, usernameOrEmail)
        )

        // The result is observed with this activity as owner. Each delivered result shows either
        // the server's error detail or the success message.
        this.let { activity ->
            Petram.api.forgot(activity.applicationContext, usernameOrEmail)
                .observe(activity) {
                    val error = it.error
                    if (error != null) {
                        IconSnackBar
                            .error(this.applicationContext, error.detail, this.resources, layout)
                            .show()
                    } else {
                        IconSnackBar.success(
                            this.applicationContext,
                            R.string.message_success_checkEmail,
                            this.resources,
                            layout
                        ).show()
                    }
                }
        }
    }

    /**
     * Both checks always run, with no early return, so when both fields are empty both show an
     * error and the method returns false.
     */
    private fun validate(): Boolean
    {
        val username = getUsernameText()
        val password = getPasswordText()
        var valid = true

        if (username.isEmpty()) {
            this.findViewById<TextInputEditText>(R.id.input_email)
                .setError(this.getText(R.string.error_validUsername))
            valid = false
        }

        if (password.isEmpty()) {
            this.findViewById<TextInputEditText>(R.id.input_password)
                .setError(this.getText(R.string.error_validPassword))
            valid = false
        }

        return valid
    }

    private fun login()
    {
        if (!validate()) return

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val usernameView = this.findViewById<TextInputEditText>(R.id.input_email)
        val passwordView = this.findViewById<TextInputEditText>(R.id.input_password)

        // Both fields' window tokens are passed so the keyboard closes whichever field had focus.
        imm.hideSoftInputFromWindow(usernameView.windowToken, 0)
        imm.hideSoftInputFromWindow(passwordView.windowToken, 0)

        // The dialog cannot be cancelled. Its only dismissal is the first statement of the
        // observer, which runs on every outcome.
        val dialog = showLoginDialog()
        val username = usernameView.text.toString()
        val password = passwordView.text.toString()

        this.let { activity ->
            Petram.api.login(activity.applicationContext, username, password)
                .observe(activity) {
                    dialog.dismiss()

                    val layout: View = activity.findViewById(R.id.main_layout)
                    val error = it.error
                    val token = it.token

                    if (error != null) {
                        when (error.type) {
                            // An MFA response is not counted as a failure. The username and
                            // password are forwarded under the "login" label so the passcode
                            // screen can finish signing in.
                            ErrorType.MFAEnabled -> { // If MFA activated, prompt for code instead
                                val mfaOptions = MFAPasscodeActivityOptions(
                                    "login",
                                    username,
                                    password,
                                    getText(R.string.title_completeLogin).toString(),
                                    true
                                )

                                Petram.router.mfaPasscode(this, mfaOptions)
                            }
                            else ->
                            {
                                // Only non-MFA errors are tracked as failed logins.
                                Petram.analytics.track(AnalyticEvent.loginFailed(activity.applicationContext))
                                IconSnackBar.error(
                                    activity.applicationContext,
                                    error.detail,
                                    activity.resources,
                                    layout
                                ).show()
                            }
                        }
                    } else {
                        // Token saved before fetching the current user
                        Petram.storage.saveToken(activity.applicationContext, token!!)
                        // The token is assumed non-null whenever error is null. It is persisted
                        // and set globally before fetchCurrentUser, which reads token.userId.
                        Petram.token = token
                        fetchCurrentUser(token)
                    }
                }
        }
    }


    /**
     * Loads the signed-in user. On error it shows a snackbar and stops, leaving the token saved by
     * login in place without reloading. On success it stores the user, registers the messaging
     * token if one exists, tracks the login and reloads the router.
     */
    private fun fetchCurrentUser(token: Token)
    {
        val layout: View = this.findViewById(R.id.main_layout)

        this.let { activity ->
            Petram.api.currentUser(activity.applicationContext, token.userId).observe(activity) {
                val error = it.error
                val user = it.user

                if (error != null) {
                    IconSnackBar.error(
                        activity.applicationContext,
                        error.detail,
                        activity.resources,
                        layout
                    ).show()

                    return@observe
                } else {
                    // user is assumed non-null whenever error is null.
                    Petram.storage.saveUser(activity.applicationContext, user!!)
                    Petram.user = user
                }

                // Register token once user fetched
                Petram.messagingToken?.run {
                    Petram.api.registerToken(activity.applicationContext, this)
                }

                Petram.analytics.track(AnalyticEvent.loggedIn(activity.applicationContext))
                // The reload comes last, after the user and token are stored, so the reloaded
                // screens see the signed-in state.
                Petram.router.reload(this)
            }
        }
    }

    /**
     * Returns the field's current text; an empty field gives "".
     */
    private fun getUsernameText(): String
    { return this.findViewById<TextInputEditText>(R.id.input_email).text.toString() }

    private fun getPasswordText(): String
    { return this.findViewById<TextInputEditText>(R.id.input_password).text.toString() }

    // Non-cancellable progress dialog shown while logging in
    private fun showLoginDialog(): AlertDialog
    {
        // The dialog content is built in code: a horizontal row holding a spinner and a "logging
        // in" label, centred.
        val linearLayout = LinearLayout(this)
        linearLayout.apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        val progressBar = ProgressBar(this)
        progressBar.apply {
            isIndeterminate = true
            // The right padding is in pixels, because setPadding takes pixels, and it separates
            // the spinner from the text.
            setPadding(0, 0, 30, 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        val txtMessage = TextView(this).apply {
            text = getString(R.string.message_loggingIn)
            setTextColor(Color.parseColor("#000000"))
            // The size 20 is in scaled pixels, the unit the float setter uses.
            textSize = 20F
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        linearLayout.addView(progressBar)
        linearLayout.addView(txtMessage)

        return AlertDialog.Builder(this).apply {
            // Because the dialog is non-cancellable, Back and outside touches do not close it
            // while the request runs.
            setCancelable(false)
            setView(linearLayout)
        }.create().also {
            // The window attributes are changed after show. They are copied from the existing
            // window and only width and height are set to wrap content, so the dialog shrinks to
            // fit the row.
            it.show()
            it.window?.run {
                val layoutParams = WindowManager.LayoutParams().apply {
                    copyFrom(this@run.attributes)
                    width = LinearLayout.LayoutParams.WRAP_CONTENT
                    height = LinearLayout.LayoutParams.WRAP_CONTENT
                }

                this.attributes = layoutParams
            }
        }
    }
}
