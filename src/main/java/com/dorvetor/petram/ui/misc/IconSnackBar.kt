/*
 * Styles the app's snackbars. The four public overloads pick an icon and a colour and all funnel
 * into make, which colours the background of a long-duration Snackbar, whitens its text and puts
 * the icon before the message.
 */
package com.dorvetor.petram.ui.misc

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon

/**
 * Builds long snackbars with a leading icon: red with an exclamation mark for errors, green with a
 * check for success. The caller shows them.
 */
object IconSnackBar {
    fun error(context: Context, message: String, resources: Resources, view: View): Snackbar {
        return make(context, message, resources, view, FontAwesome.Icon.faw_exclamation_circle, Color.parseColor("#C62828"))
    }

    /**
     * Resolves the string resource and delegates to the String overload, so both paths are styled
     * alike.
     */
    fun error(context: Context, @StringRes message: Int, resources: Resources, view: View): Snackbar {
        return error(context, resources.getString(message), resources, view)
    }

    fun success(context: Context, message: String, resources: Resources, view: View): Snackbar {
        return make(context, message, resources, view, FontAwesome.Icon.faw_check_circle, Color.parseColor("#2E7D32"))
    }

    fun success(context: Context, @StringRes message: Int, resources: Resources, view: View): Snackbar {
        return success(context, resources.getString(message), resources, view)
    }

    private fun make(context: Context, message: String, resources: Resources, view: View, icon: IIcon, color: Int): Snackbar {
        // Snackbar.make walks up from view to a suitable parent and throws if it finds none, so
        // the view must be attached.
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(color)
        // The message view is found by the Material library's own snackbar_text id.
        val textView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        // The 20dp white icon is placed at the start of the text at its intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(IconicsDrawable(context).icon(icon).color(Color.WHITE).sizeDp(20), null, null, null)
        // An 8dp gap converted with the display density; at density 2.0 it is 16 pixels.
        textView.compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
        return snackbar
    }
}
