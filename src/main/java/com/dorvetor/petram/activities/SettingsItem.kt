/*
 * Renders one row of a settings list as a Groupie item and runs that row's action when it is
 * tapped. bind picks a title and a light-gray 24dp FontAwesome icon from the SettingsItemType,
 * reading Petram.user for the MFA and user-detail rows, and then attaches a click listener that
 * calls perform. perform either routes to another screen through Petram.router or opens a
 * confirmation or form dialog. The password form keeps its typed values in this item's
 * changePassword field, so they are shown again when the dialog is reopened after a failed
 * attempt, until a successful change or a cancel clears them.
 */
package com.dorvetor.petram.activities

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputEditText
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

/**
 * Every icon and every action dereferences activity with !!, so it must be non-null by the time
 * bind runs or the row is tapped.
 */
class SettingsItem(private val type: SettingsItemType, private var context: Context?, private var activity: AppCompatActivity?) : Item() {
    /**
     * One instance per item, shared by every showing of this item's password dialog.
     */
    val changePassword: ChangePassword = ChangePassword()
    override fun getLayout(): Int {
        return R.layout.item_settings_row;
    }

    /**
     * Runs each time the row view is bound, setting title and icon for the type and replacing any
     * earlier click listener on the recycled view.
     */
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val icon: IconicsImageView = viewHolder.itemView.findViewById(R.id.icon)
        val title: TextView = viewHolder.itemView.findViewById(R.id.title);
        when (type) {
            SettingsItemType.ChangePassword -> {
                title.setText(R.string.title_changePassword)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_lock).color(Color.LTGRAY).sizeDp(24))
            }
            SettingsItemType.MFA -> {
                val user = Petram.user
                // When Petram.user is null the let block is skipped, and no title or icon is set
                // for this row here.
                user?.let {
                    // Branch order matters: a preference containing "pending" wins over configured
                    // status, e.g. mfaConfigured true with preference "sms pending" shows
                    // message_authPending, not title_authSMS.
                    if (!it.mfaConfigured && it.mfaPreference == "") {
                        title.setText(R.string.message_setupTwoFactor)
                    } else if (it.mfaPreference.contains("pending")) {
                        title.setText(R.string.message_authPending)
                    } else if (it.mfaConfigured) {
                        // A configured preference other than sms, totp or email sets no title in
                        // this branch.
                        when (it.mfaPreference) {
                            "sms" -> title.setText(R.string.title_authSMS)
                            "totp" -> title.setText(R.string.title_authOTP)
                            "email" -> title.setText(R.string.title_authEmail)
                        }
                    } else {
                        // Reached when MFA is not configured but the preference is non-empty and
                        // has no "pending", e.g. mfaConfigured false with "sms".
                        title.setText(R.string.title_twoFacAuth)
                    }
                    icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_user).color(Color.LTGRAY).sizeDp(24))
                }
            }
            SettingsItemType.TermsOfUse -> {
                title.setText(R.string.title_termsOfUse)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_legal).color(Color.LTGRAY).sizeDp(24))
            }
            SettingsItemType.PrivacyPolicy -> {
                title.setText(R.string.title_privacyPolicy)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_user_secret).color(Color.LTGRAY).sizeDp(24))
            }
            SettingsItemType.Legal -> {
                title.setText(R.string.activity_title_acknowledgements)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_balance_scale).color(Color.LTGRAY).sizeDp(24))
            }
            SettingsItemType.Logout -> {
                title.setText(R.string.option_logout)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_sign_out).color(Color.LTGRAY).sizeDp(24))
            }
            SettingsItemType.UserDetail -> {
                val user = Petram.user
                user?.let {
                    // First name "Sam", last name "Reed" and username "sreed" give "Sam Reed
                    // (sreed)".
                    title.setText(it.firstName + " " + it.lastName + " (" + it.username + ")")
                    icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_user).color(Color.LTGRAY).sizeDp(24))
                }
            }
            SettingsItemType.CommunicationPreferences -> {
                title.setText(R.string.activity_title_comm_prefs)
                icon.setIcon(IconicsDrawable(activity!!.applicationContext).icon(FontAwesome.Icon.faw_comments).color(Color.LTGRAY).sizeDp(24))
            }
        }
        viewHolder.itemView.setOnClickListener {
            perform()
        }
    }

    /**
     * ChangePassword and Logout act only while Petram.isLoggedIn, and a tap on UserDetail does
     * nothing.
     */
    private fun perform() {
        when (type) {
            SettingsItemType.ChangePassword -> {
                if (Petram.isLoggedIn)
                    showChangePasswordDialog()
            }
            // The !! throws if activity is null.
            SettingsItemType.MFA -> Petram.router.mfaPrompt(activity!!, false)
            // Petram.config!! throws if the config has not been loaded; the URL is passed to the
            // router as a string.
            SettingsItemType.TermsOfUse -> Petram.router.web(activity!!, Petram.config!!.urls.termsOfUseUrl.toString())
            SettingsItemType.PrivacyPolicy -> Petram.router.web(activity!!, Petram.config!!.urls.privacyPolicyUrl.toString())
            SettingsItemType.Legal -> Petram.router.legal(activity!!)
            SettingsItemType.Logout -> {
                if (Petram.isLoggedIn) {
                    // Logout runs only from the positive button, and the negative button just
                    // closes the dialog.
                    MaterialDialog(activity!!).show {
                        // On a white theme the default button color is unreadable, so use the secondary color
                        setOnShowListener {
                            // The colour comparison is an exact string match, and Color.parseColor
                            // throws IllegalArgumentException if secondaryColor is not a colour it
                            // can parse.
                            if (Petram.config!!.theme.primaryColor == "#ffffff") {
                                getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                                getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                            }
                        }
                        title(R.string.message_title_confirm_logout)
                        message(R.string.message_body_confirm_logout)
                        positiveButton(R.string.option_logout) {
                            Petram.logout(activity!!)
                        }
                        negativeButton(R.string.option_cancel)
                    }
                }
            }
            SettingsItemType.CommunicationPreferences -> Petram.router.commPrefs(activity!!)
            SettingsItemType.UserDetail -> {}
        }
    }

    /**
     * Fills the form from changePassword, and on the positive button copies the fields back,
     * validates them, then calls the API and reports the LiveData result in a snackbar.
     */
    private fun showChangePasswordDialog() {
        val appContext = activity!!.applicationContext
        // Inside the show block the receiver is the MaterialDialog, so the item is captured here
        // to reach changePassword.
        val instance = this
        MaterialDialog(activity!!).show {
            // On a white theme the default button color is unreadable, so use the secondary color
            setOnShowListener {
                if (Petram.config!!.theme.primaryColor == "#ffffff") {
                    getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                    getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                }
            }
            title(R.string.title_changePassword)
            customView(R.layout.dialog_change_password, scrollable = true)
            val customView = getCustomView()

            val oldInput: TextInputEditText = customView.findViewById(R.id.input_old_password_edit)
            val newInput: TextInputEditText = customView.findViewById(R.id.input_new_password_edit)
            val confirmInput: TextInputEditText = customView.findViewById(R.id.input_confirm_password_edit)

            // Restores input kept from an earlier attempt that failed validation or was rejected
            // by the server.
            oldInput.setText(instance.changePassword.currentPassword)
            newInput.setText(instance.changePassword.newPassword)
            confirmInput.setText(instance.changePassword.confirmPassword)
            positiveButton(R.string.button_change) {
                // it is the dialog itself, so its custom view holds the same three fields.
                val dialogView = it.getCustomView()
                val oldPasswordInput: TextInputEditText = dialogView.findViewById(R.id.input_old_password_edit)
                val newPasswordInput: TextInputEditText = dialogView.findViewById(R.id.input_new_password_edit)
                val confirmPasswordInput: TextInputEditText = dialogView.findViewById(R.id.input_confirm_password_edit)
                // Stored as the fields' text and converted to strings only when passed to the API.
                instance.changePassword.currentPassword = oldPasswordInput.text
                instance.changePassword.newPassword = newPasswordInput.text
                instance.changePassword.confirmPassword = confirmPasswordInput.text
                // Snackbars are attached to the activity's R.id.main_layout view, not to the
                // dialog.
                val rootView = activity!!.findViewById<View>(R.id.main_layout)
                // null means the input passed validation, and otherwise the value is the string
                // resource id of the error to show.
                val errResId = instance.changePassword.validate()
                if (errResId == null) {
                    val data = Petram.api.changePassword(
                            appContext, instance.changePassword.currentPassword.toString(), instance.changePassword.newPassword.toString()
                    )
                    // The observer is tied to the activity's lifecycle, and stored input is
                    // cleared only on success, so a server error leaves it for the next attempt.
                    data.observe(activity!!, Observer {
                        val error = it.error
                        if (error == null) {
                            instance.changePassword.clear()
                            IconSnackBar.success(appContext, R.string.message_passChange, activity!!.resources, rootView).show()
                        } else {
                            IconSnackBar.error(appContext, error.detail, activity!!.resources, rootView).show()
                        }
                    })
                } else {
                    // This message is a format string filled with the configured minimum length,
                    // e.g. minLength 8 puts 8 into the text.
                    if (errResId == R.string.error_passCharacter) {
                        val message = appContext.getString(R.string.error_passCharacter, Petram.config!!.password.minLength)
                        IconSnackBar.error(appContext, message, activity!!.resources, rootView).show()
                    } else IconSnackBar.error(appContext, errResId, activity!!.resources, rootView).show()

                }
            }
            // Cancelling discards the stored input, so the next open starts from cleared fields.
            negativeButton(R.string.option_cancel) {
                instance.changePassword.clear()
            }
        }
    }
}
