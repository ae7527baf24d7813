/*
 * Drives a two-step sign-up screen: onCreate themes the form from Petram.config and pre-fills it
 * from an onboarding user passed in the launching intent, then the submit button runs a chain of
 * calls. validate checks every field and builds a NewUser, submit sends it to completeOnboarding,
 * login signs in with the new credentials, and fetchCurrentUser stores the token and user before
 * the router reloads. Each network step returns observable data, and the next step starts only
 * from inside the previous step's observer, so the order is fixed. A progress dialog stays on
 * screen across each step, and every step reports errors with a snackbar anchored to main_layout.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.os.Binder
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.caverock.androidsvg.SVG
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.NewUser
import com.dorvetor.petram.models.OnboardingUser
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.ui.misc.CircularTextView
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.SVGImage
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import java.net.URL

class SignupActivity : AppCompatActivity() {
    /**
     * Comes from the "preliminary_user" intent extra; the safe cast leaves it null if the extra is
     * missing or of another type, and validate needs it to be non-null.
     */
    var preliminaryUser: OnboardingUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.ThemeOverlay_AppCompat_Light)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // This value is kept for validate, which copies it into NewUser, and for the pre-fill of
        // the username and email fields below.
        preliminaryUser = intent.extras?.getSerializable("preliminary_user") as? OnboardingUser

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Theme
        toolbar.setTitleTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))
        // Most theme lookups here use Petram.config!!, so the screen needs the config to be loaded
        // before it opens.
        toolbar.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))
        val layout = this.findViewById<View?>(R.id.main_layout)
        layout?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))


        // Logo
        val name = applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
        // Looks up a drawable resource named "logo" in the package whose name was resolved for the
        // calling uid; it becomes both the default image and the Picasso placeholder.
        val imgId = resources?.getIdentifier("logo", "drawable", name)
        val defaultImg = resources?.getDrawable(imgId!!, null)

        val logoImage = layout?.findViewById<ImageView>(R.id.toolbar_image)
        logoImage?.setImageDrawable(defaultImg)
        // The onboarding navigation logo URL is used when the config has one, and the company logo
        // URL is the fallback; the local drawable shows until the download finishes.
        Petram.config?.also { config ->
            config.assets.logoOnboardingNavigationUrl?.also {
                Picasso.get().load(it.toString()).placeholder(defaultImg!!).fit().centerInside().noFade().into(logoImage)
            } ?: run {
                Picasso.get().load(config.assets.companyLogoUrl.toString()).placeholder(defaultImg!!).fit().centerInside().noFade().into(logoImage)
            }
        }

        // The sign-up illustration is SVG markup built with the theme's secondary colour, parsed,
        // and drawn into the image as a Picture.
        val svg = SVG.getFromString(SVGImage.signupSVG(Petram.config!!.theme.secondaryColor))
        val imageView = layout?.findViewById<ImageView>(R.id.img_logo)
        imageView?.setImageDrawable(PictureDrawable(svg.renderToPicture()))


        // Both step circles get the same secondary colour.
        layout!!.findViewById<CircularTextView>(R.id.step_one_circle).solidColor = Color.parseColor(Petram.config!!.theme!!.secondaryColor)
        layout.findViewById<CircularTextView>(R.id.step_two_circle).solidColor = Color.parseColor(Petram.config!!.theme!!.secondaryColor)

        layout.findViewById<TextView>(R.id.step_one_label).setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        layout.findViewById<TextView>(R.id.step_two_label).setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        val inputUserName = findViewById<TextInputEditText>(R.id.input_username)
        inputUserName.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        inputUserName.setCompoundDrawablesRelative(
            IconicsDrawable(applicationContext)
                .icon(FontAwesome.Icon.faw_user)
                .color(Color.parseColor(Petram.config!!.theme.secondaryColor))
                .sizeDp(20)
                .paddingDp(3), null, null, null
        )

        val inputEmail = findViewById<TextInputEditText>(R.id.input_email)
        inputEmail.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))


        // When the onboarding user has an email address, it fills both the username field and the
        // email field; the user can still edit either one.
        preliminaryUser?.let { user ->
            user.emailAddress?.let {
                inputUserName.setText(it, TextView.BufferType.EDITABLE)
                inputEmail.setText(it, TextView.BufferType.EDITABLE)
            }
        }

        val inputPassword = findViewById<TextInputEditText>(R.id.input_password)
        inputPassword.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        val confirmPassword = findViewById<TextInputEditText>(R.id.input_confirm_password)
        confirmPassword.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        // Both password fields share the same lock icon
        val lockIcon = IconicsDrawable(applicationContext)
            .icon(FontAwesome.Icon.faw_lock)
            .color(Color.parseColor(Petram.config!!.theme.secondaryColor))
            .sizeDp(20)
            .paddingDp(3)
        inputPassword.setCompoundDrawablesRelative(lockIcon, null, null, null)
        confirmPassword.setCompoundDrawablesRelative(lockIcon, null, null, null)

        val inputMobile = findViewById<TextInputEditText>(R.id.input_mobile)
        inputMobile.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        inputMobile.setCompoundDrawablesRelative(
                IconicsDrawable(applicationContext)
                        .icon(FontAwesome.Icon.faw_mobile)
                        .color(Color.parseColor(Petram.config!!.theme.secondaryColor))
                        .sizeDp(20)
                        .paddingDp(3), null, null, null
        )

        inputEmail.setCompoundDrawablesRelative(
            IconicsDrawable(applicationContext)
                .icon(FontAwesome.Icon.faw_envelope)
                .color(Color.parseColor(Petram.config!!.theme.secondaryColor))
                .sizeDp(20)
                .paddingDp(3), null, null, null
        )

        // Both consent rows are set up here, before the submit listener is attached.
        configureElectronicRecords()
        configureTermsOfUse()
        // The submit button is found twice: once nullably for the theme tint, and once non-null to
        // attach the click handler.
        findViewById<MaterialButton?>(R.id.btn_submit)?.also {
            it.backgroundTintList = Petram.config!!.theme.secondaryColorList()
        }
        findViewById<MaterialButton>(R.id.btn_submit).also {
            it.setOnClickListener {
                submit()
            }
        }
    }

    /**
     * Nothing is sent when validate returns null; its field errors and snackbars are already
     * visible.
     */
    private fun submit() {
        val newUser = validate()

        newUser?.also {
            // This dialog is dismissed as soon as the onboarding response arrives, whether it
            // succeeded or failed.
            val progressDialog = showProgressDialog("Signing Up ...")
            val layout = findViewById<View>(R.id.main_layout)

            // The observer is bound to this activity's lifecycle, so the callback does not run
            // once the activity is destroyed.
            Petram.api.completeOnboarding(newUser).observe(this, Observer { response ->
                progressDialog.dismiss()

                val error = response.error
                if (error != null) {
                    IconSnackBar.error(applicationContext, error.detail, resources, layout).show()
                } else {
                    // Onboarding completion is tracked with the preliminary user's id, and then
                    // the flow logs in with the username and password just entered.
                    Petram.analytics.track(AnalyticEvent.completedOnboarding(applicationContext, newUser.onboardingUser.id))
                    login(newUser)
                }
            })
        }
    }

    /**
     * Signs in after a successful onboarding; on success the same progress dialog is handed on to
     * fetchCurrentUser, which dismisses it when its own step ends.
     */
    private fun login(newUser: NewUser) {
        val progressDialog = showProgressDialog("Logging In...")

        Petram.api.login(applicationContext, newUser.username, newUser.password).observe(this@SignupActivity, Observer { loginResponse ->
            val layout = findViewById<View>(R.id.main_layout)

            val error = loginResponse.error
            if (error != null) {
                // The dialog is dismissed only on error here, because on success it must stay up
                // until the current user has loaded.
                progressDialog.dismiss()

                IconSnackBar.error(applicationContext, error.detail, resources, layout).show()
            } else {
                // The token is saved to storage and also set on Petram before the user fetch,
                // which takes its userId from this token.
                Petram.storage.saveToken(applicationContext, loginResponse.token!!)
                Petram.token = loginResponse.token!!
                fetchCurrentUser(loginResponse.token!!, progressDialog)
            }
        })
    }

    /**
     * The final step: it loads the signed-in user, persists it, tracks the login, and registers
     * the messaging token if one exists. Only after that does Petram.router.reload leave this
     * screen.
     */
    private fun fetchCurrentUser(token: Token, progressDialog: AlertDialog) {
        val layout = findViewById<View>(R.id.main_layout)

        Petram.api.currentUser(applicationContext, token.userId).observe(this, Observer { response ->
            progressDialog.dismiss()

            val error = response.error
            if (error != null) {
                IconSnackBar.error(applicationContext, error.detail, resources, layout).show()
            } else {
                Petram.storage.saveUser(applicationContext, response.user!!)
                Petram.user = response.user!!

                Petram.analytics.track(AnalyticEvent.loggedIn(applicationContext))

                // Registration is skipped when no messaging token has been received yet.
                Petram.messagingToken?.also { messagingToken ->
                    Petram.api.registerToken(applicationContext, messagingToken)
                }

                Petram.router.reload(this@SignupActivity)
            }
        })
    }

    /**
     * Runs every check instead of stopping at the first failure, so all invalid fields show their
     * errors together. The function returns null if any check sets hasError, and otherwise returns
     * a NewUser.
     */
    private fun validate(): NewUser? {
        val layout = findViewById<View>(R.id.main_layout)
        val swTerms = findViewById<SwitchCompat>(R.id.switch_terms_of_use)
        val swElectronicRecords = findViewById<SwitchCompat>(R.id.switch_electronic_records)

        var hasError = false

        // The terms switch must be on; the electronic-records switch is optional and only passed
        // through as a boolean.
        if (!swTerms.isChecked) {
            IconSnackBar.error(applicationContext, "You must agree to the terms of use before proceeding.", resources, layout).show()
            hasError = true
        }

        val inputUserName = findViewById<TextInputEditText>(R.id.input_username)
        val inputPassword = findViewById<TextInputEditText>(R.id.input_password)
        val confirmPassword = findViewById<TextInputEditText>(R.id.input_confirm_password)
        val inputMobile = findViewById<TextInputEditText>(R.id.input_mobile)
        val inputEmail = findViewById<TextInputEditText>(R.id.input_email)

        if (inputUserName.getText().toString().isEmpty()) {
            inputUserName.error = "Username cannot be empty"
            hasError = true
        }
        // An empty username also fails this length check, so the user sees this message instead of
        // the "cannot be empty" one. For example, "abc" (3 characters) fails here.
        if (inputUserName.getText().toString().length < 6) {
            inputUserName.error = "Username must be at least 6 characters"
            hasError = true
        }
        // Config.password.validate returns one PasswordError or null. Each known error sets both
        // the field error and a snackbar, and the minimum-length message is formatted with
        // password.minLength.
        val passwordError = Petram.config!!.password.validate(inputPassword.getText().toString())
        if (passwordError != null) {
            when(passwordError) {
                Config.PasswordError.MinimumLengthError -> {
                    inputPassword.error = getString(R.string.error_passCharacter, Petram.config!!.password.minLength)
                    IconSnackBar.error(applicationContext, getString(R.string.error_passCharacter, Petram.config!!.password.minLength), resources, layout).show()
                }
                Config.PasswordError.RequireUppercaseError -> {
                    inputPassword.error = getString(R.string.error_passUppercase)
                    IconSnackBar.error(applicationContext, getString(R.string.error_passUppercase), resources, layout).show()
                }
                Config.PasswordError.RequireLowercaseError -> {
                    inputPassword.error = getString(R.string.error_passLowercase)
                    IconSnackBar.error(applicationContext, getString(R.string.error_passLowercase), resources, layout).show()
                }
                Config.PasswordError.RequireSymbolError -> {
                    inputPassword.error = getString(R.string.error_passSymbol)
                    IconSnackBar.error(applicationContext, getString(R.string.error_passSymbol), resources, layout).show()
                }
                Config.PasswordError.RequireNumberError -> {
                    inputPassword.error = getString(R.string.error_passNumeric)
                    IconSnackBar.error(applicationContext, getString(R.string.error_passNumeric), resources, layout).show()
                }
                else -> {}
            }
            hasError = true
        }
        // Compares the two fields as typed; a mismatch is reported on the confirm field.
        if (inputPassword.getText().toString() != confirmPassword.getText().toString()) {
            confirmPassword.error = "Password and confirm password must match"
            IconSnackBar.error(applicationContext, "Password and confirm password must match", resources, layout).show()
            hasError = true
        }

        val phone = inputMobile.text.toString()
        // The mobile number is optional and is only checked when something was typed.
        if (phone.isNotEmpty()) {
            val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
            try {
                // Parsing uses "US" as the default region, so a number without a country prefix is
                // read as a US number; a parse failure puts the library's message on the field.
                phoneUtil.parse(phone, "US")
            } catch (pe: NumberParseException) {
                inputMobile.error = pe.localizedMessage
            }
        }

        if (inputEmail.getText().toString().isEmpty()) {
            inputEmail.error = "Email Address cannot be empty"
            hasError = true
        }
        // Empty input also fails this pattern, so this message replaces the "cannot be empty" one,
        // just as with the username.
        if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.text.toString()).matches()) {
            inputEmail.error = "Email Address must be a valid email address"
            hasError = true
        }

        if (hasError) {
            return null
        } else {
            // The username, password and email are sent exactly as typed, without trimming. This
            // line needs preliminaryUser to have been set from the intent, or the !! throws.
            return NewUser(
                    this.preliminaryUser!!,
                    inputUserName.getText().toString(),
                    inputPassword.getText().toString(),
                    phone,
                    swElectronicRecords.isChecked,
                    inputEmail.getText().toString()
            )
        }
    }

    /**
     * Shows the electronic-records consent row only when the config has a URL for it; tapping the
     * label opens that URL through the router.
     */
    private fun configureElectronicRecords() {
        val layout = findViewById<View>(R.id.main_layout)
        val label = findViewById<TextView>(R.id.label_electronic_records)
        val sw = findViewById<View>(R.id.switch_electronic_records)

        val electronicRecordsURL: URL? = Petram.config?.urls?.electronicRecordsUrl

        if (electronicRecordsURL == null) {
            // INVISIBLE hides the switch and label but keeps their space, so the layout does not
            // shift.
            sw.visibility = View.INVISIBLE
            label.visibility = View.INVISIBLE
        } else {
            val textColor = Color.parseColor(Petram.config!!.theme!!.onboardingLoginTextColor!!)
            val highlightColor = Color.parseColor(Petram.config!!.theme.secondaryColor)

            val labelText = "I accept the app for receiving " + "Electronic Records"

            val spannable = SpannableString(labelText)
            spannable.setSpan(ForegroundColorSpan(textColor), 0, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(highlightColor), 31, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            label.setText(spannable, TextView.BufferType.SPANNABLE)

            label.setOnClickListener {
                Petram.router.web(this, electronicRecordsURL.toString())
            }
        }
    }

    /**
     * Always shows the terms row; its switch is the one validate requires.
     */
    private fun configureTermsOfUse() {
        val layout = findViewById<View>(R.id.main_layout)
        val label = findViewById<TextView>(R.id.label_terms_of_use)

        val textColor = Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor!!)
        val highlightColor = Color.parseColor(Petram.config!!.theme.secondaryColor)

        val labelText = "I accept the " + "Terms Of Use"

        val spannable = SpannableString(labelText)
        spannable.setSpan(ForegroundColorSpan(textColor), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(highlightColor), 13, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        label.setText(spannable, TextView.BufferType.SPANNABLE)

        label.setOnClickListener {
            Petram.router.web(this, Petram.config!!.urls.termsOfUseUrl.toString())
        }
    }
    /**
     * Builds a non-cancelable dialog with an indeterminate spinner beside the message, shows it,
     * and returns it; the caller must dismiss it.
     */
    private fun showProgressDialog(message: String): AlertDialog {

        fun createTextViewParams(): LinearLayout.LayoutParams {
            val textViewParams =  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            textViewParams.gravity = Gravity.CENTER
            return textViewParams
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL;
        // setPadding takes pixels, so this 30 is not scaled by screen density.
        layout.setPadding(30, 30, 30, 30);
        layout.gravity = Gravity.CENTER;

        var layoutParams: LinearLayout.LayoutParams?;
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);

        val progressBar = ProgressBar(this)
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        // The same params object is first given to the spinner; the variable is then pointed at a
        // new centred params object for the text.
        progressBar.setLayoutParams(layoutParams);

        layoutParams = createTextViewParams()
        val textView = TextView(this)
        textView.setText(message);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTextSize(20f)
        textView.setLayoutParams(layoutParams);

        layout.addView(progressBar);
        layout.addView(textView);

        val builder = AlertDialog.Builder(this)
        // The dialog cannot be cancelled, so it stays up until the network callbacks dismiss it.
        builder.setCancelable(false);
        builder.setView(layout);
        val dialog: AlertDialog = builder.create()
        dialog.show();
        // The window is resized to wrap its content after show(), once the dialog's window exists.
        val window: Window? = dialog.getWindow()
        if (window != null) {
            val windowParams =  WindowManager.LayoutParams()
            windowParams.copyFrom(window.getAttributes());
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
        }
        return dialog
    }

}
