/*
 * Shows one Locale as a Groupie list row and lets the user switch the app to it. bind fills the
 * title and subtitle, puts a check icon on the row whose code matches Petram.config's current
 * locale, and wires the click. Tapping any other row opens a confirmation dialog. Confirming sets
 * the current locale in config, saves or clears the stored locale code, and then asks the router
 * to reload the activity. Petram.config must be non-null whenever a row is bound, and activity
 * must be non-null for the current row's icon and for the dialog.
 */
package com.dorvetor.petram.activities

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Locale
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class LocaleItem(private val locale: Locale, private var context: Context?, activity: AppCompatActivity?) : Item() {
    private var activity: FragmentActivity?

    init {
        this.activity = activity
    }

    override fun getLayout() = R.layout.item_locale_row

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        val icon = viewHolder.itemView.findViewById<IconicsImageView>(R.id.icon)
        val title = viewHolder.itemView.findViewById<TextView>(R.id.title)
        val subtitle = viewHolder.itemView.findViewById<TextView>(R.id.subtitle)

        // An empty name falls back to the code as title. Each branch sets the subtitle's
        // visibility explicitly because a row view can be reused for another item.
        if(locale.name != ""){
            title.text = locale.name
            subtitle.text = locale.code
            subtitle.visibility = View.VISIBLE
        } else{
            title.text = locale.code
            subtitle.visibility = View.GONE
        }

        if(locale.code == Petram.config!!.currentLocale?.code) {
            icon.setIcon(IconicsDrawable(activity!!.applicationContext)
                    .icon(FontAwesome.Icon.faw_check)
                    .color(Color.parseColor(Petram.config!!.theme.secondaryColor))
                    .sizeDp(24))
        } else{
            // Clearing the icon stops a reused row from keeping another item's check mark.
            icon.setIcon(null)
        }

        viewHolder.itemView.setOnClickListener {
            perform()
        }
    }

    private fun perform() {
        // Locales are compared by code. If config or its current locale is null, the codes don't
        // match and the dialog opens.
        if (Petram.config?.currentLocale?.code == locale.code) return else showChangeLanguageDialog()
    }

    private fun showChangeLanguageDialog() {
        val appContext = activity!!.applicationContext
        val dialog = MaterialDialog(activity!!).apply {
            // On a white primary theme the action buttons use the secondary colour
            setOnShowListener {
                if (Petram.config!!.theme.primaryColor == "#ffffff") {
                    getActionButton(WhichButton.NEGATIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                    getActionButton(WhichButton.POSITIVE).setTextColor(Color.parseColor(Petram.config!!.theme.secondaryColor))
                }
            }

            title(R.string.title_changeLanguage)
            // Uses the same name-or-code fallback as the row title.
            if(locale.name != "") {
                message(null, appContext.getString(R.string.message_changeLanguage, locale.name))
            } else{
                message(null, appContext.getString(R.string.message_changeLanguage, locale.code))
            }
            positiveButton(R.string.title_changeLanguage) {
                Petram.config?.currentLocale = locale

                // Picking the default locale clears the saved code rather than storing it. Other
                // locales have their code saved.
                if (locale.default) {
                    Petram.storage.clearLocaleCode(appContext)
                } else {
                    Petram.storage.setLocaleCode(appContext, locale.code)
                }

                // Reload runs last, after config and storage already hold the new locale.
                Petram.router.reload(activity)
            }
            negativeButton(R.string.option_cancel, null) { }
        }
        dialog.show()
    }
}
