/*
 * Runs the sign-up screen. onCreate decodes an optional provisional user passed as JSON in the
 * launching intent, colors every view from Petram.config, and wires the submit button to submit().
 * submit() relies on validate(), which builds an AppUser only when all four validators pass. It
 * then calls completeAppOnboarding, and on success chains login() and fetchCurrentUser(); each
 * step starts only after the previous response arrives without an error. On full success the token
 * and user are stored through Petram.storage and on Petram, analytics events are tracked, and
 * Petram.router reloads.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Binder
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import com.caverock.androidsvg.SVG
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.AppUser
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.models.ProvisionalUser
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.SVGImage
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

/**
 * Activity holding the sign-up form. Petram.config must be non-null before onCreate, since most
 * theme lookups dereference it with !!.
 */
class NewUserActivity : AppCompatActivity() {
   /**
    * Set in onCreate from the "provisional_user" extra. It stays null when that extra is absent,
    * and is passed unchanged into the AppUser built by validate().
    */
   var provisional: ProvisionalUser? = null

   // Deserializes JSON into the reified generic type
   private inline fun <reified T> Gson.fromJson(json: String): T =
      fromJson(json, object : TypeToken<T>() {}.type)

   /**
    * Every color is read from Petram.config.theme as a string for Color.parseColor, so each must
    * be a form that method accepts, such as "#RRGGBB". The method ends by setting up the two
    * consent rows.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_new_user)
      val extras = intent.extras
      // getString returns null when the key is missing, which leaves provisional null.
      val json = extras?.getString("provisional_user")

      if (json != null) {
         val gson = Gson()
         // Resolves to the reified extension above, so the target type ProvisionalUser comes from
         // the property's declared type.
         provisional = gson.fromJson(json)
      }

      val toolbar = findViewById<Toolbar>(R.id.toolbar)
      setSupportActionBar(toolbar)
      supportActionBar?.setDisplayShowTitleEnabled(false)
      toolbar.setTitleTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      // Toolbar and main layout are both painted with onboardingLoginBackgroundColor.
      toolbar.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))
      val mainLayout = findViewById<View>(R.id.main_layout)

      mainLayout?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))

      // The drawable named "logo" is looked up in the package whose name getNameForUid returns for
      // the calling uid. It is shown at once and reused as Picasso's placeholder below.
      val packageName = applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
      val logoIdentifier = resources?.getIdentifier("logo", "drawable", packageName)
      val drawable = resources?.getDrawable(logoIdentifier!!)
      val imgView = mainLayout?.findViewById<ImageView>(R.id.toolbar_image)
      imgView?.setImageDrawable(drawable)

      // Prefers logoOnboardingNavigationUrl and falls back to companyLogoUrl when it is null.
      // fit() scales the image to the ImageView's measured size, centerInside keeps its aspect
      // ratio, and noFade swaps it in without animation.
      Petram.config?.let { config ->
         val image = config.assets.logoOnboardingNavigationUrl
         if (image != null) {
            Picasso.get().load(image.toString())
               .placeholder(drawable!!).fit().centerInside().noFade().into(imgView)
         } else {
            Picasso.get().load(config.assets.companyLogoUrl.toString())
               .placeholder(drawable!!).fit().centerInside().noFade().into(imgView)
         }
      }

      // The sign-up illustration is SVG markup produced with the theme's secondary color.
      // AndroidSVG parses it and renders it once to a Picture, which PictureDrawable then draws.
      val svg = SVG.getFromString(
         SVGImage.signupSVG(Petram.config!!.theme.secondaryColor)
      )
      val signupPicture = PictureDrawable(svg.renderToPicture())
      val logoImageView = mainLayout?.findViewById<ImageView>(R.id.img_logo)
      logoImageView?.setImageDrawable(signupPicture)

      // White 24dp arrow icon, placed at the end of the submit button.
      val arrow = IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_arrow_right)
         .color(Color.WHITE)
         .sizeDp(24)
      val referralProgramLinkTextView = mainLayout?.findViewById<TextView>(R.id.link_register)
      referralProgramLinkTextView?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      // This link sends the user to the login screen through the router instead of signing up.
      referralProgramLinkTextView?.setOnClickListener { Petram.router.login(this) }

      // Configure the button
      val button = mainLayout.findViewById<MaterialButton>(R.id.btn_submit)
      button.backgroundTintList = Petram.config!!.theme.secondaryColorList()
      // Relative placement puts the arrow after the text in reading order, which is on the right
      // for left-to-right layouts.
      button.setCompoundDrawablesRelative(null, null, arrow, null)
      button?.setOnClickListener { submit() }

      val emailEditText = findViewById<TextInputEditText>(R.id.input_email)
      val passwordEditText = findViewById<TextInputEditText>(R.id.input_password)
      val confirmPasswordEditText = findViewById<TextInputEditText>(R.id.input_confirm_password)

      val emailLayout = findViewById<TextInputLayout>(R.id.input_email_layout)
      emailLayout.setDefaultHintTextColor(Petram.config!!.theme.onboardingLoginTextColorList());

      val passLayout = findViewById<TextInputLayout>(R.id.input_password_layout)
      passLayout.setDefaultHintTextColor(Petram.config!!.theme.onboardingLoginTextColorList())

      val confirmPassLayout = findViewById<TextInputLayout>(R.id.input_confirm_password_layout)
      confirmPassLayout.setDefaultHintTextColor(Petram.config!!.theme.onboardingLoginTextColorList())

      emailEditText.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      passwordEditText.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      confirmPasswordEditText.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

      // Create the password Icon
      val lock = IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_lock)
         .color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3)
      // The same lock drawable instance is set on both password fields, so any change to it shows
      // in both.
      passwordEditText.setCompoundDrawablesRelative(lock, null, null, null)
      confirmPasswordEditText.setCompoundDrawablesRelative(lock, null, null, null)

      val lastNameEditText = findViewById<TextInputEditText>(R.id.input_last_name)
      val firstNameEditText = findViewById<TextInputEditText>(R.id.input_first_name)
      firstNameEditText.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      lastNameEditText.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      lastNameEditText.setHintTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      val lastNameLayout = findViewById<TextInputLayout>(R.id.input_last_name_layout)
      lastNameLayout.setDefaultHintTextColor(Petram.config!!.theme.onboardingLoginTextColorList());
      val firstNameLayout = findViewById<TextInputLayout>(R.id.input_first_name_layout)
      firstNameLayout.setDefaultHintTextColor(Petram.config!!.theme.onboardingLoginTextColorList())

      // Create the Name Icon
      val user = IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_user)
         .color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3)
      // As with the lock, one user icon instance is shared by both name fields.
      firstNameEditText.setCompoundDrawablesRelative(user, null, null, null)
      lastNameEditText.setCompoundDrawablesRelative(user, null, null, null)

      // Create the Email Icon
      val email = IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_envelope)
         .color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3)
      emailEditText.setCompoundDrawablesRelative(email, null, null, null)

      val txtViewProfile = findViewById<TextView>(R.id.txtView_profile)
      val txtViewEmailPassword =
         findViewById<TextView>(R.id.txtView_emailPassword)

      val txtViewProfileLabel = findViewById<TextView>(R.id.txtView_profile_label)
      val txtViewEmailPasswordLabel = findViewById<TextView>(R.id.txtView_emailPassword_label)
      txtViewProfileLabel.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
      txtViewEmailPasswordLabel.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

      // The two section headers get their backgrounds from the layout. Only ShapeDrawable,
      // GradientDrawable and ColorDrawable are recolored to the secondary color; any other
      // drawable type is left as it is.
      val bg1 = txtViewProfile.background
      when (bg1) {
         is ShapeDrawable -> {
            bg1.paint.color = Color.parseColor(Petram.config!!.theme.secondaryColor)
         }
         is GradientDrawable -> {
            bg1.setColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
         }
         is ColorDrawable -> {
            // alpha value may need to be set again after this call
            bg1.color = Color.parseColor(Petram.config!!.theme.secondaryColor)
         }
      }

      val bg2 = txtViewEmailPassword.background
      when (bg2) {
         is ShapeDrawable -> {
            bg2.paint.color = Color.parseColor(Petram.config!!.theme.secondaryColor)
         }
         is GradientDrawable -> {
            bg2.setColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
         }
         is ColorDrawable -> {
            // alpha value may need to be set again after this call
            bg2.color = Color.parseColor(Petram.config!!.theme.secondaryColor)
         }
      }

      // Both consent rows are set up after the rest of the form has been themed.
      configureElectronicRecords();
      configureTermsOfUse()
   }

   /**
    * Themes the electronic-records switch and, when config has an electronicRecordsUrl, turns its
    * label into a tappable link.
    */
   private fun configureElectronicRecords() {
      val mainLayout = findViewById<View>(R.id.main_layout)
      val electronicRecordsLabel = findViewById<TextView>(R.id.label_electronic_records)

      val switchElectronicRecords = findViewById<SwitchCompat>(R.id.switch_electronic_records)

      // ColorStateList picks the first state set that matches, and the empty set matches anything.
      // So a checked switch gets the secondary color and every other state gets white; swapping
      // the two entries would make the thumb white always.
      val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
      val colors = intArrayOf(Color.parseColor(Petram.config!!.theme.secondaryColor), Color.WHITE)
      val thumbStates = ColorStateList(states, colors)

      // Alpha 128 of 255 gives the track the secondary color at about half opacity in every state.
      val trackColor = ColorUtils.setAlphaComponent(Color.parseColor(Petram.config!!.theme.secondaryColor), 128)

      switchElectronicRecords.trackTintList = ColorStateList.valueOf(trackColor)
      switchElectronicRecords.thumbTintList = thumbStates

      // Set the URL
      val url = Petram.config?.urls?.electronicRecordsUrl

      if (url != null) {
         val textColor = Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor)
         val linkColor = Color.parseColor(Petram.config!!.theme.secondaryColor)
         val fullText = "I accept the app for receiving " + "Electronic Records"
         val spannableString = SpannableString(fullText)

         spannableString.setSpan(ForegroundColorSpan(textColor), 0, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
         spannableString.setSpan(ForegroundColorSpan(linkColor), 31, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

         // Set the text and styling of the text view
         electronicRecordsLabel.setText(spannableString, TextView.BufferType.SPANNABLE)
         // The whole label is clickable, not just the colored words, and it opens the URL through
         // router.web.
         electronicRecordsLabel.setOnClickListener {
            Petram.router.web(this, url.toString())
         }
      } else {
         // Hide the switch and the label
         switchElectronicRecords.visibility = View.INVISIBLE
         // INVISIBLE keeps the space of both views in the layout, unlike GONE.
         electronicRecordsLabel.visibility = View.INVISIBLE
      }
   }

   /**
    * Styles this switch the same way as the electronic-records row. The terms label is always
    * shown and always links to termsOfUseUrl.
    */
   private fun configureTermsOfUse() {
      val mainLayout = findViewById<View>(R.id.main_layout)
      val termsOfUseSwitchView = findViewById<SwitchCompat>(R.id.switch_terms_of_use)

      val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
      val colors = intArrayOf(Color.parseColor(Petram.config!!.theme.secondaryColor), Color.WHITE)
      val thumbStates = ColorStateList(states, colors)
      val trackColor = ColorUtils.setAlphaComponent(Color.parseColor(Petram.config!!.theme.secondaryColor), 128)

      termsOfUseSwitchView.trackTintList = ColorStateList.valueOf(trackColor)
      termsOfUseSwitchView.thumbTintList = thumbStates

      // Set the URLs
      val termsOfUseLabel = findViewById<TextView>(R.id.label_terms_of_use)
      val textColor = Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor)
      val linkColor = Color.parseColor(Petram.config!!.theme.secondaryColor)
      val fullText = "I accept the " + "Terms Of Use"
      val spannableString = SpannableString(fullText)

      spannableString.setSpan(ForegroundColorSpan(textColor), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      spannableString.setSpan(ForegroundColorSpan(linkColor), 13, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

      // Set the text and styling of the terms of use TextView
      termsOfUseLabel.setText(spannableString, TextView.BufferType.SPANNABLE)
      termsOfUseLabel.setOnClickListener {
         // The URL is read when the label is tapped, not when it is set up.
         Petram.router.web(this, Petram.config!!.urls.termsOfUseUrl.toString())
      }
   }

   /**
    * When validate() returns null, nothing happens beyond the field errors and snackbars the
    * validators already showed. Otherwise it shows the sign-up progress dialog and submits the
    * user.
    */
   private fun submit() {
      val appUser = validate()
      if (appUser != null) {
         val progressDialog = showProgressDialog()
         val layout = findViewById<View>(R.id.main_layout)

         // The response is observed with this activity as owner. The dialog is dismissed before
         // branching, and on success login() opens its own dialog.
         Petram.api.completeAppOnboarding(appUser).observe(this) { response ->
            progressDialog.dismiss()
            val error = response.error
            if (error != null) {
               // error.detail from the response is shown as a snackbar over the main layout.
               IconSnackBar.error(applicationContext, error.detail, resources, layout).show()
            } else {
               login(appUser)
            }
         }
      }
   }

   /**
    * Logs in with the username and password of the user just registered. On success the dialog
    * stays open and is handed to fetchCurrentUser, which dismisses it; on error it is dismissed
    * here.
    */
   private fun login(appUser: AppUser) {
      val progressDialog = showProgressDialog(R.string.message_loggingIn)
      Petram.api.login(
         applicationContext,
         appUser.username, appUser.password
      ).observe(this) { response ->
         val layout = findViewById<View>(R.id.main_layout)
         val error = response.error
         if (error != null) {
            progressDialog.dismiss()
            IconSnackBar.error(applicationContext, error.detail, resources, layout)
               .show()
         } else {
            // Save the token and fetch the user
            Petram.storage.saveToken(applicationContext, response.token!!)
            Petram.token = response.token!!
            // The token is stored and set on Petram before the user fetch, which needs
            // token.userId.
            fetchCurrentUser(response.token!!, progressDialog)
         }
      }
   }


   /**
    * Loads the signed-in user by token.userId and finishes onboarding. progressDialog is dismissed
    * on both outcomes.
    */
   private fun fetchCurrentUser(
      token: Token,
      progressDialog: AlertDialog
   ) {
      val layout = findViewById<View>(R.id.main_layout)

      Petram.api.currentUser(applicationContext, token.userId).observe(this)
      { response ->
         progressDialog.dismiss()
         val error = response.error
         if (error != null) {
            IconSnackBar.error(
               applicationContext,
               error.detail, resources, layout
            ).show()
         } else {
            // The user is persisted and kept on Petram.user before the analytics calls, which use
            // its id.
            Petram.storage.saveUser(applicationContext, response.user!!)
            Petram.user = response.user!!

            // Track the event
            Petram.analytics.track(AnalyticEvent.completedOnboarding(applicationContext, response.user!!.id))
            Petram.analytics.track(AnalyticEvent.loggedIn(applicationContext))

            // Register the token
            val messagingToken = Petram.messagingToken
            // The messaging token is registered only when Petram.messagingToken is non-null, and
            // the result of this call is not observed.
            messagingToken?.let { Petram.api.registerToken(applicationContext, it) }
            // Reload runs whether or not a messaging token was registered.
            Petram.router.reload(this)
         }
      }
   }

   /**
    * Flags each empty name field with its own error, so both can be marked in one pass. Returns
    * false if either is empty.
    */
   private fun validateName(): Boolean {
      val firstNameText = findViewById<TextInputEditText>(R.id.input_first_name)
      val lastNameText = findViewById<TextInputEditText>(R.id.input_last_name)

      var valid = true
      if (lastNameText.text == null) {
         lastNameText.error = getString(R.string.error_emptyLastName)
         valid = false
      }

      if (firstNameText.text == null) {
         firstNameText.error = getString(R.string.error_emptyFirstName)
         valid = false
      }

      // toString() of an empty field gives "", so a length of 0 catches a name the user left
      // blank.
      if (firstNameText.text.toString().length == 0) {
         firstNameText.error = getString(R.string.error_emptyFirstName)
         valid = false
      }

      if (lastNameText.text.toString().length == 0) {
         lastNameText.error = getString(R.string.error_emptyLastName)
         valid = false
      }
      return valid
   }

   /**
    * Collects every password problem before returning. A mismatch flags the confirm field, and a
    * rule failure from config flags the password field and also shows a snackbar.
    */
   private fun validatePassword(): Boolean {
      val layout = findViewById<View>(R.id.main_layout)
      val passwordEditText = findViewById<TextInputEditText>(R.id.input_password)
      val confirmPasswordEditText = findViewById<TextInputEditText>(R.id.input_confirm_password)

      var valid = true
      if (passwordEditText.text == null) {
         passwordEditText.error = getString(R.string.error_emptyPassword)
         valid = false
      }

      if (confirmPasswordEditText.text == null) {
         confirmPasswordEditText.error = getString(R.string.error_emptyPassword)
         valid = false
      }

      // The two values are compared as strings; for example "abc1" and "abc2" differ, so the
      // confirm field shows error_matchPass.
      if (passwordEditText.text.toString() != confirmPasswordEditText.text.toString()) {
         confirmPasswordEditText.error = getString(R.string.error_matchPass)
         valid = false
      }

      // validate returns a single PasswordError or null, and a null result adds nothing here.
      val error = Petram.config!!.password.validate(passwordEditText.text.toString())
      if (error != null) {
         when (error) {
            // error_passCharacter is formatted with minLength, so the message carries the
            // configured number.
            Config.PasswordError.MinimumLengthError -> {
               passwordEditText.error = getString(
                  R.string.error_passCharacter,
                  Petram.config!!.password.minLength
               )

               IconSnackBar.error(
                  applicationContext,
                  getString(R.string.error_passCharacter, Petram.config!!.password.minLength),
                  resources, layout
               ).show()
               valid = false
            }
            Config.PasswordError.RequireUppercaseError -> {
               passwordEditText.error = getString(R.string.error_passUppercase)
               IconSnackBar.error(
                  applicationContext,
                  getString(R.string.error_passUppercase), resources, layout
               ).show()
               valid = false
            }
            Config.PasswordError.RequireLowercaseError -> {
               passwordEditText.error = getString(R.string.error_passLowercase)
               IconSnackBar.error(
                  applicationContext,
                  getString(R.string.error_passLowercase), resources, layout
               ).show()
               valid = false
            }
            Config.PasswordError.RequireSymbolError -> {
               passwordEditText.error = getString(R.string.error_passSymbol)
               IconSnackBar.error(
                  applicationContext,
                  getString(R.string.error_passSymbol), resources, layout
               ).show()
               valid = false
            }
            Config.PasswordError.RequireNumberError -> {
               passwordEditText.error = getString(R.string.error_passNumeric)
               IconSnackBar.error(
                  applicationContext,
                  getString(R.string.error_passNumeric), resources, layout
               ).show()
               valid = false

            }
         }
      }

      // Runs regardless of the validate result above. With minLength 8, "abc12" (5 characters)
      // fails and sets the same message.
      if (passwordEditText.text.toString().length < Petram.config!!.password.minLength) {
         passwordEditText.error = getString(
            R.string.error_passCharacter,
            Petram.config!!.password.minLength
         )
         IconSnackBar.error(
            applicationContext,
            getString(R.string.error_passCharacter, Petram.config!!.password.minLength),
            resources, layout
         ).show()
         valid = false
      }
      return valid
   }

   /**
    * Flags an email field that is empty or does not look like an address.
    */
   private fun validateEmail(): Boolean {
      val emailText = findViewById<TextInputEditText>(R.id.input_email)

      var valid = true
      if (emailText.text == null) {
         emailText.error = getString(R.string.message_emptyEmail)
         valid = false
      }

      if (emailText.text.toString().length == 0) {
         emailText.error = getString(R.string.message_emptyEmail)
         valid = false
      }

      // Patterns.EMAIL_ADDRESS must match the whole string. Empty input also fails here, so for ""
      // the emptyEmail error set above is replaced by this message.
      if (!Patterns.EMAIL_ADDRESS.matcher(emailText.text.toString())
            .matches())
      {
         emailText.error = "Email Address must be a valid email address"
         valid = false
      }
      return valid
   }

   /**
    * Only the terms-of-use switch decides the result. An unchecked switch shows a snackbar rather
    * than a field error.
    */
   private fun validateConsent(): Boolean {
      val layout = findViewById<View>(R.id.main_layout)
      val termsOfUseSwitchView = findViewById<SwitchCompat>(R.id.switch_terms_of_use)
      val electronicRecordsSwitchView = findViewById<SwitchCompat>(R.id.switch_electronic_records)

      var valid: Boolean = true

      if (!termsOfUseSwitchView.isChecked) {
         IconSnackBar.error(
            applicationContext,
            "You must agree to the terms of use before proceeding.",
            resources, layout
         ).show()
         valid = false
      }

      return valid
   }

   /**
    * Returns an AppUser only when all four checks pass, and null otherwise.
    */
   private fun validate(): AppUser? {
      // Each validator runs into its own variable before the && test, so every failing field shows
      // its error at once instead of stopping at the first.
      val nameValid = this.validateName()
      val emailValid = this.validateEmail()
      val passwordValid = this.validatePassword()
      val consentValid = this.validateConsent()

      if (nameValid && emailValid && passwordValid && consentValid) {
         val emailText = findViewById<TextInputEditText>(R.id.input_email)
         val firstNameText = findViewById<TextInputEditText>(R.id.input_first_name)
         val lastNameText = findViewById<TextInputEditText>(R.id.input_last_name)
         val passwordText = findViewById<TextInputEditText>(R.id.input_password)
         // The email text fills two of the arguments. login() later reads the username and
         // password from this object.
         return AppUser(
            emailText.text.toString(),
            emailText.text.toString(),
            passwordText.text.toString(),
            firstNameText.text.toString(),
            lastNameText.text.toString(),
            this.provisional
         )
      }
      return null
   }

   /**
    * Builds a non-cancelable dialog with a spinner beside a message. res is a string resource id,
    * and null selects message_signUp.
    */
   private fun showProgressDialog(res: Int? = null): AlertDialog {
      val progressLayout = LinearLayout(this@NewUserActivity)
      // Horizontal, so the spinner sits left of the label.
      progressLayout.setOrientation(LinearLayout.HORIZONTAL)
      // Padding values are raw pixels, not dp.
      progressLayout.setPadding(30, 30, 30, 30)
      progressLayout.setGravity(Gravity.CENTER)
      var progressLayoutParam =
         LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      progressLayoutParam.gravity = Gravity.CENTER
      progressLayout.setLayoutParams(progressLayoutParam)

      val progressBar = ProgressBar(this@NewUserActivity)
      progressBar.setIndeterminate(true)
      // The 30px right padding spaces the spinner from the label.
      progressBar.setPadding(0, 0, 30, 0)
      progressBar.setLayoutParams(progressLayoutParam)

      val signupTextViewParam = LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT,
         ViewGroup.LayoutParams.WRAP_CONTENT
      )
      signupTextViewParam.gravity = Gravity.CENTER
      val signupTextView = TextView(this@NewUserActivity)
      
      if (res != null) {
         signupTextView.setText(res)
      } else {
         signupTextView.setText(R.string.message_signUp)
      }

      signupTextView.setTextColor(Color.parseColor("#000000"))
      signupTextView.setTextSize(20f)
      signupTextView.setLayoutParams(signupTextViewParam)

      progressLayout.addView(progressBar)
      progressLayout.addView(signupTextView)

      val builder = AlertDialog.Builder(this@NewUserActivity)
      // Not cancelable, so a back press or outside touch cannot close it; the response handlers
      // must dismiss it.
      builder.setCancelable(false)
      builder.setView(progressLayout)

      val dialog = builder.create()
      // The window attributes are changed after show(), setting the window to wrap its content.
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
}
