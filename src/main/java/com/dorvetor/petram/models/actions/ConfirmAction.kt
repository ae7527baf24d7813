/*
 * Runs a confirm-then-perform flow for an Action. It checks the action's preconditions, then shows
 * a themed confirmation dialog. On confirm, a blocking loading dialog stays up while Petram.api
 * performs the action, and the result is observed against the activity's lifecycle. Success shows
 * a completion screen (a confetti dialog or a success snackbar), marks the action complete and
 * fires its callback; anything else shows an error snackbar. Every theme lookup uses
 * Petram.config!!, so the config must be loaded before any dialog is built or shown.
 */
package com.dorvetor.petram.models.actions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.dorvetor.petram.R
import com.dorvetor.petram.Petram
import com.dorvetor.petram.networking.ActionPerformPayload
import com.dorvetor.petram.networking.ConfirmActionPayload
import com.dorvetor.petram.networking.PerformActionPayload
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * Holds the texts for the confirmation dialog: title becomes the dialog title and subtitle its
 * message. Null button labels fall back to defaults in perform.
 */
class ConfirmAction(
    val title: String,
    val subtitle: String?,
    val confirmMessage: String,
    val confirmButtonText: String?,
    val cancelButtonText: String?,
    val showConfirmScreen: Boolean
) {
    /**
     * Returns without showing anything when the action's preconditions fail. Otherwise it only
     * builds and shows the dialog; the request starts from the positive button's callback, and the
     * negative button has no callback of its own.
     */
    fun perform(action: Action, context: Context, activity: Activity, view: View) {
        if(!action.preconditionsSatisfied(context, activity, view)) {
            return
        }


        // These locals shadow the properties of the same name, so a null label becomes a default.
        // For example, cancelButtonText = null gives "Cancel".
        val confirmButtonText = confirmButtonText ?: "Confirm"
        val cancelButtonText = cancelButtonText ?: "Cancel"

        val dialog = MaterialDialog(activity).apply {
            // The same secondary color is also applied while the dialog is built, below; this
            // listener sets it again once the dialog is on screen.
            setOnShowListener {
                val button = this.getActionButton(WhichButton.NEGATIVE)
                button.setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))

                val buttonTwo = this.getActionButton(WhichButton.POSITIVE)
                buttonTwo.setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
            }

            title(null, text = title)
            message(null, text = subtitle)


            // Confirming hands off to confirmed, which starts the network request.
            positiveButton(null, text = confirmButtonText) {
                confirmed(context, activity, view, action)
            }

            negativeButton(null, text = cancelButtonText)

            getActionButton(WhichButton.POSITIVE).updateTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
            getActionButton(WhichButton.NEGATIVE).updateTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
        }


        dialog.show()
    }

    /**
     * The choice between the full screen and a snackbar uses the completion's own
     * showConfirmScreen flag from the server result, not this class's property. With false, only a
     * success snackbar with completion.message() appears.
     */
    private fun showConfirmationScreen(context: Context, activity: Activity, view: View, action: Action, completion: ConfirmActionCompletion) {
        if(!completion.showConfirmScreen) {
            IconSnackBar.success(context, completion.message(), activity.resources, view).show()
            return
        }

        val dialog = MaterialDialog(activity).apply {
            setOnShowListener {
                // Buttons are recolored only for a white primary theme. This is an exact string
                // comparison, so "#FFFFFF" or "white" would not match.
                if (Petram.config!!.theme.primaryColor == "#ffffff") {
                    val button = this.getActionButton(WhichButton.NEGATIVE)
                    button.setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))

                    val buttonTwo = this.getActionButton(WhichButton.POSITIVE)
                    buttonTwo.setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                }
            }


        }

        // Inflates view_confirm_action_completion into the dialog; getCustomView returns that
        // inflated root, which the !! requires to exist.
        val dialogView = dialog.customView(R.layout.view_confirm_action_completion, null, false, true)
        val customView = dialogView.getCustomView()!!

        val customBackground = customView.findViewById<LinearLayout>(R.id.main_layout)
        val mainMessage = customView.findViewById<TextView>(R.id.label_congrats)
        val logoImageView = customView.findViewById<ImageView>(R.id.img_logo)
        val button = customView.findViewById<MaterialButton>(R.id.btn_login)
        val confettiView = customView.findViewById<KonfettiView>(R.id.viewKonfetti)

        // The layout's own button is the only close control wired here; it dismisses the same
        // dialog returned by customView.
        button.setOnClickListener {
            dialogView.dismiss()
        }

        // The root view and main_layout are both painted with the primary color so the whole
        // dialog body matches the theme.
        customView.setBackgroundColor(Color.parseColor(Petram.config!!.theme.primaryColor))
        customBackground.setBackgroundColor(Color.parseColor(Petram.config!!.theme.primaryColor))

        mainMessage.setText(completion.message(), TextView.BufferType.NORMAL);
        mainMessage.setTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))
        val secondaryColor = Color.parseColor(Petram.config!!.theme.secondaryColor)

        // A check-circle icon in the secondary color is the default logo, 90 dp in size.
        val drawable = IconicsDrawable(activity.applicationContext).apply {
            icon(FontAwesome.Icon.faw_check_circle)
            color(secondaryColor) // Set the color of the icon
            sizeDp(90) // Set the size of the icon
        }


        logoImageView.setImageDrawable(drawable)
        // When the completion carries an image URL, Picasso loads it asynchronously into the same
        // ImageView, replacing the icon.
        if(completion.confirmImageUrl != null) {
            Picasso.get().load(completion.confirmImageUrl.toString())
                .into(logoImageView)
        }



        // The confetti uses fixed colors that do not depend on the theme.
        val colors = listOf(
            Color.parseColor("#fce18a"),
            Color.parseColor("#ff726d"),
            Color.parseColor("#b48def"),
            Color.parseColor("#f4306d")
        )

        // Particles fly in any direction from 0 to 359 degrees at speed 1 to 3 and fade out after
        // 1250 ms. They spawn along a line from x = -50 to x = 1050 at y = -50, just above the top
        // edge. streamFor emits 150 particles per second for 5000 ms, so about 750 in all.
        confettiView.build()
            .addColors(*colors.toIntArray())
            .setDirection(0.0, 359.0)
            .setSpeed(1f, 3f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1250L)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(6), Size(4, 6f))
            .setPosition(-50f, 1050f, -50f, -50f)
            .streamFor(150, 5000L)

        dialog.show()
    }

    /**
     * Builds, shows and returns a loading dialog with a spinner and a text side by side. The
     * caller receives it already visible and must dismiss it.
     */
    private fun showLoadingDialog(activity: Activity, message: String? = null): AlertDialog {
        val context = activity
        val builder = AlertDialog.Builder(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setPadding(30, 30, 30, 30)
        layout.gravity = Gravity.CENTER
        layout.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, 30, 0)
        progressBar.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

        val textView = TextView(context)
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.gravity = Gravity.CENTER
        if(message != null) {
            textView.text = message
        } else {
            // A null message falls back to the literal "Confirming".
            textView.text = "Confirming"
        }
        textView.setTextColor(Color.parseColor("#000000"))
        textView.textSize = 20f
        textView.layoutParams = params

        layout.addView(progressBar)
        layout.addView(textView)

        // Not cancelable, so back presses and outside taps cannot close it; only an explicit
        // dismiss() does.
        builder.setCancelable(false)
        builder.setView(layout)

        val dialog: AlertDialog = builder.create()
        // The window is resized after show(). copyFrom keeps the existing attributes, and only
        // width and height change to wrap content, so the dialog shrinks around the spinner and
        // text.
        dialog.show()
        val window: Window? = dialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }

    /**
     * Same loading dialog as showLoadingDialog; only the text source differs, a string resource id
     * instead of a String, with the same "Confirming" fallback for null.
     */
    private fun showLoadingDialogRes(activity: Activity, messageResId: Int? = null): AlertDialog {
        val context = activity
        val builder = AlertDialog.Builder(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setPadding(30, 30, 30, 30)
        layout.gravity = Gravity.CENTER
        layout.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, 30, 0)
        progressBar.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

        val textView = TextView(context)
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.gravity = Gravity.CENTER
        if(messageResId != null) {
            textView.setText(messageResId)
        } else {
            textView.text = "Confirming"
        }
        textView.setTextColor(Color.parseColor("#000000"))
        textView.textSize = 20f
        textView.layoutParams = params

        layout.addView(progressBar)
        layout.addView(textView)

        builder.setCancelable(false)
        builder.setView(layout)

        val dialog: AlertDialog = builder.create()
        dialog.show()
        val window: Window? = dialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }


    /**
     * The loading dialog is shown before the request. The result is observed with the activity's
     * lifecycle.
     */
    private  fun confirmed(context: Context, activity: Activity, view: View, action: Action) {
        // The dialog is non-cancelable, so it stays until the observer below receives a result.
        val loadingDialog = showLoadingDialog(activity)
        // The confirm request carries an empty ConfirmActionPayload wrapped twice, in
        // ActionPerformPayload and then PerformActionPayload.
        val payload = PerformActionPayload(ActionPerformPayload(ConfirmActionPayload()))

        // The cast throws unless the activity is a LifecycleOwner. Tying observation to it means
        // results are delivered only while that lifecycle allows.
        Petram.api.performAction(action, payload).observe(activity as LifecycleOwner) {
            // The loading dialog is dismissed on every result, before any branch runs.
            loadingDialog.dismiss()

            val completion = it.completion
            val confirmCompletion = completion?.confirm
            val error = it.error

            // Success needs both a completion and its confirm part. A completion without confirm
            // and with no error falls through to the generic error message.
            if(completion != null && confirmCompletion != null) {
                showConfirmationScreen(context, activity, view, action, confirmCompletion)
                // Completion is recorded by actionId after the screen or snackbar is shown. The
                // action's optional onActionPerformed callback runs only on this success path.
                Petram.actions.complete(context, completion.actionId)
                action.onActionPerformed?.invoke()
            } else if(error != null) {
                // Shows the server-provided error detail in an error snackbar.
                IconSnackBar.error(context, error.detail, activity.resources, view).show()
            } else {
                IconSnackBar.error(context, "Something went wrong when performing the action, please try again.", activity.resources, view).show()
            }


        }
    }
}
