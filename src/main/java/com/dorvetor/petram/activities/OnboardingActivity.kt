/*
 * Runs the onboarding screen, where a person enters a last name, a date of birth and a
 * configurable identifier to look up their record. Every color, label and icon is themed from
 * `Petram.config`, which must already be loaded because most reads use `!!`. The next button calls
 * `lookup`, which runs `validate`, shows a progress dialog and observes the API result. On success
 * the found user is passed to `SignupActivity`. On failure, `provisionalUserWorkflow` may offer
 * the new-hire path instead of an error snackbar, based on the shared `lookupAttempts` counter.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.os.Binder
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.caverock.androidsvg.SVG
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.OnboardingUser
import com.dorvetor.petram.models.ProvisionalUser
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.SVGImage
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.util.Calendar

class OnboardingActivity : AppCompatActivity() {

    /**
     * Counts lookups that passed validation. `provisionalUserWorkflow` compares it with
     * `attemptsBeforeNewHirePrompt`, and only the prompt's negative button resets it to 0.
     */
    var lookupAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        // `Color.parseColor` throws `IllegalArgumentException` if a configured color string cannot
        // be parsed, so a bad theme value stops this screen from opening.
        toolbar.setTitleTextColor(Color.parseColor((Petram.config!!.theme.onboardingLoginTextColor)))
        toolbar.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))
        val view = findViewById<View>(R.id.main_layout)
        view?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.onboardingLoginBackgroundColor))
        val packageManager = applicationContext?.packageManager
        // Outside a binder call, `Binder.getCallingUid` returns this process's own uid, so this
        // resolves this app's own package for the resource lookup below.
        val packageName = packageManager?.getNameForUid(Binder.getCallingUid())
        // `getIdentifier` returns 0 when no drawable named "logo" exists, and `getDrawable(0)`
        // then throws `Resources.NotFoundException`.
        val iconId = resources?.getIdentifier("logo", "drawable", packageName)
        val drawable = resources?.getDrawable(iconId!!)

        val imgLogo = view?.findViewById<ImageView>(R.id.toolbar_image)
        imgLogo?.setImageDrawable(drawable)

        // Load the navigation logo, falling back to the company logo
        Petram.config?.apply {
            val url = assets.logoOnboardingNavigationUrl
            if (url != null) {
                // The local drawable stays as a placeholder until Picasso finishes loading.
                // `fit()` makes Picasso wait until the `ImageView` has been measured before it
                // resizes.
                Picasso.get().load(url.toString()).placeholder(drawable!!).fit()
                        .centerInside().noFade().into(imgLogo)
            } else {
                Picasso.get().load(assets.companyLogoUrl.toString()).placeholder(drawable!!).fit()
                        .centerInside().noFade().into(imgLogo)
            }
        }

        // Hydrate the logo
        val svg = SVG.getFromString(SVGImage.lookupSVG(Petram.config!!.theme.secondaryColor))
        // The SVG markup built from the secondary color is rendered to a `Picture` once, and the
        // `PictureDrawable` replays that picture when drawn.
        val pictureDrawable = PictureDrawable(svg.renderToPicture())
        val image = view?.findViewById<ImageView>(R.id.img_logo)
        image?.setImageDrawable(pictureDrawable)

        // Set input fields based on provided config
        Petram.config?.onboarding?.employeeIdField?.apply {
            // When a label is configured, it replaces the hint on both the edit text and its
            // layout, so the floating label and the empty-field hint match.
            val eeidField = view.findViewById<TextInputEditText>(R.id.input_secret)
            val eeidFieldLayout = view.findViewById<TextInputLayout>(R.id.input_secret_layout)
            eeidField.hint = this
            eeidFieldLayout.hint = this
        }

        val arrowDrawable = IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_arrow_right)
                .color(Color.WHITE).sizeDp(24)

        // Configure the next button
        val loginButton = view.findViewById<MaterialButton>(R.id.btn_next)
        // The arrow goes in the end slot, which is the right side in left-to-right layouts.
        loginButton.setCompoundDrawablesRelative(null, null, arrowDrawable, null)
        loginButton?.backgroundTintList = Petram.config!!.theme.secondaryColorList()

        // Configure the register link
        val registerLink = view?.findViewById<TextView>(R.id.link_register)
        registerLink?.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))

        registerLink?.setOnClickListener {
            Petram.router.login(this)
        }

        loginButton?.setOnClickListener {
            lookup()
        }

        val inputDOB = view.findViewById<TextInputEditText>(R.id.input_dob)

        val inputLastName = findViewById<TextInputEditText>(R.id.input_last_name)
        // Opening the picker on focus, and on a tap once focused, with typing turned off, means the
        // date text is written in the same fixed format as the picker callback.
        inputDOB.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) showDatePicker()
        }
        inputDOB.setOnClickListener { showDatePicker() }
        // With no key listener the field cannot be typed into, so its text only ever comes from
        // the picker callback in `showDatePicker`.
        inputDOB.keyListener = null

        inputLastName.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        inputLastName.setCompoundDrawablesRelative(IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_user).color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3), null, null, null)

        inputDOB.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        inputDOB.setCompoundDrawablesRelative(IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_birthday_cake).color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3), null, null, null)

        val inputEEID = findViewById<TextInputEditText>(R.id.input_secret)
        inputEEID.setTextColor(Color.parseColor(Petram.config!!.theme.onboardingLoginTextColor))
        inputEEID.setCompoundDrawablesRelative(IconicsDrawable(applicationContext).icon(FontAwesome.Icon.faw_user_secret).color(Color.parseColor(Petram.config!!.theme.secondaryColor)).sizeDp(20).paddingDp(3), null, null, null)
    }

    private fun showDatePicker() {
        val rootView = findViewById<View>(R.id.main_layout)
        val inputDOB = rootView.findViewById<TextInputEditText>(R.id.input_dob)
        val dialog = SpinnerDatePickerDialogBuilder()
                .callback { _, year, monthOfYear, dayOfMonth ->
                    val date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
                    inputDOB.setText(date, TextView.BufferType.EDITABLE)
                }
                .context(this)
                .defaultDate(1980, Calendar.JANUARY, 1)
                .build()
        dialog.show()
    }

    private fun lookup() {
        // An invalid form returns before the counter is incremented, so submitting empty fields
        // never moves a user toward the new-hire prompt.
        if (!validate())
            return
        this.lookupAttempts++
        val dialog = this.showProgressDialog()
        val inputLastName = findViewById<TextInputEditText>(R.id.input_last_name)
        val inputDOB = findViewById<TextInputEditText>(R.id.input_dob)
        val inputEEID = findViewById<TextInputEditText>(R.id.input_secret)
        val lastName = inputLastName.text.toString()
        val dob = inputDOB.text.toString()
        val eeid = inputEEID.text.toString()

        // Tracked once for each validated attempt, before the request is sent, whatever the
        // request's outcome.
        Petram.analytics.track(AnalyticEvent.onboardingLookup(applicationContext))

        // The activity is the lifecycle owner, so the observer runs only while the activity is
        // started and is removed when it is destroyed.
        Petram.api.onboardingLookup(applicationContext, lastName, dob, eeid).observe(this, Observer {
            dialog.dismiss()
            val rootView = findViewById<View>(R.id.main_layout)
            val error = it.error
            if (error != null) {
                // When the new-hire prompt is shown it takes the place of the error snackbar;
                // otherwise the server's `error.detail` is shown.
                if (! provisionalUserWorkflow())
                    IconSnackBar.error(applicationContext, error.detail, resources, rootView).show()
            } else {
                this.proceedToSignUp(it.preliminaryUser)
            }
        })
    }

    /**
     * Checks every field instead of stopping at the first failure, so all empty fields show their
     * errors at once.
     */
    private fun validate(): Boolean {
        var ok = true
        val inputLastName = findViewById<TextInputEditText>(R.id.input_last_name)
        val inputDOB = findViewById<TextInputEditText>(R.id.input_dob)
        val inputEEID = findViewById<TextInputEditText>(R.id.input_secret)

        val lastName = inputLastName.text.toString()
        if (lastName.isEmpty()) {
            ok = false
            inputLastName.error = getString(R.string.error_emptyLastName)
        }
        val dob = inputDOB.text.toString()
        if (dob.isEmpty()) {
            ok = false
            inputDOB.error = getString(R.string.error_emptyDOB)
        }
        val eeid = inputEEID.text.toString()
        if (eeid.isEmpty()) {
            ok = false
            val field = Petram.config?.onboarding?.employeeIdField
            if (field != null)
                // The configured field label is passed as a format argument, so the error names
                // the field the same way its hint does.
                inputEEID.error = getString(R.string.error_fieldLabel, field)
            else
                inputEEID.error = getString(R.string.error_emptyEEID)
        }
        return ok
    }

    private fun provisionalUserWorkflow(): Boolean {
        // Returning false tells `lookup` to show the normal error snackbar.
        if (! Petram.config!!.onboarding.enableNewHireUx)
            return false
        // For example, with a threshold of 3, the first two failed lookups show snackbars. The
        // third and every later failure show this prompt until "no" resets the counter.
        if (lookupAttempts < Petram.config!!.onboarding.attemptsBeforeNewHirePrompt)
            return false

        val dialog = MaterialDialog(this).apply {
            setOnShowListener {
                getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
            }

            // A configured prompt text overrides the default string resource.
            if (Petram.config?.onboarding?.newHirePromptText != null)
                title(text = Petram.config!!.onboarding.newHirePromptText)
            else
                title(R.string.message_newHire)

            // Reads the fields again at click time, so any edits made after the failed lookup go
            // into the `ProvisionalUser` that is routed on.
            positiveButton(R.string.button_title_yes) {
                val inputLastName = this@OnboardingActivity.findViewById<TextInputEditText>(R.id.input_last_name)
                val inputDOB = this@OnboardingActivity.findViewById<TextInputEditText>(R.id.input_dob)
                val inputEEID = this@OnboardingActivity.findViewById<TextInputEditText>(R.id.input_secret)

                val lastName = inputLastName.text.toString()
                val dob = inputDOB.text.toString()
                val eeid = inputEEID.text.toString()
                val provisionalUser = ProvisionalUser(lastName, dob, eeid)
                Petram.router.onboardNewUser(this@OnboardingActivity, provisionalUser)
            }

            negativeButton(R.string.button_title_no) {
                // Resetting to 0 means the next failures below the threshold show snackbars again
                // before the prompt returns.
                lookupAttempts = 0
            }
        }
        dialog.show()
        return true
    }

    private fun proceedToSignUp(user: OnboardingUser?) {

        val signupIntent = Intent(this, SignupActivity::class.java)
        // `user!!` throws if the API reported no error but returned no preliminary user.
        signupIntent.putExtra("preliminary_user", user!!)
        startActivity(signupIntent)
    }

    /**
     * Builds a small dialog in code: a horizontal row with a spinner and the "locating" text. The
     * caller keeps the returned dialog so it can dismiss it.
     */
    private fun showProgressDialog(): AlertDialog {

        val ctx = this@OnboardingActivity

        // LinearLayout For ProgressBar & TextView
        val linearLayout = LinearLayout(ctx)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // Padding values are raw pixels, not dp, so the visible spacing depends on screen density.
        linearLayout.setPadding(30, 30, 30, 30)
        linearLayout.gravity = Gravity.CENTER
        // This params object is shared by the row and the progress bar. It is then replaced, so
        // the text view gets its own instance.
        var llParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.gravity = Gravity.CENTER
        linearLayout.layoutParams = llParam

        // ProgressBar
        val progressBar = ProgressBar(ctx)
        progressBar.isIndeterminate = true
        // The right padding on the spinner is what separates it from the text.
        progressBar.setPadding(0, 0, 30, 0)
        progressBar.layoutParams = llParam

        // TextView
        llParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(ctx)
        tvText.setText(R.string.message_locating)
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.textSize = 20f
        tvText.layoutParams = llParam

        linearLayout.addView(progressBar)
        linearLayout.addView(tvText)

        val alert = AlertDialog.Builder(ctx)
                .setCancelable(false)
                .setView(linearLayout)

        val alertDialog = alert.create()
        // The window's size is changed after `show()`, once the window exists. `copyFrom` keeps
        // the other attributes and only narrows the width and height to wrap the content.
        alertDialog.show()

        val window = alertDialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        return alertDialog
    }
}
