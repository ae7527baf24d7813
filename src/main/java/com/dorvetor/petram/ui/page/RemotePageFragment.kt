/*
 * Stands in for a remote page while it loads and turns into an error screen if loading fails.
 * onActivityCreated shows a loading title, paints the theme background and tints the progress
 * spinner white on a dark background or with the primary color on a light one. handleError is
 * called by the owner with a networking Error; it hides the spinner, reveals the icon view, and
 * sets the title, FontAwesome icon and error snackbar according to the error type. iconColor
 * applies the same dark-or-light rule to the icon.
 */
package com.dorvetor.petram.ui.page

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.networking.Error
import com.dorvetor.petram.networking.ErrorType
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.isColorDark
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView

class RemotePageFragment : Fragment() {

    private lateinit var viewModel: PageViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_remote_page, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        activity?.title = getString(R.string.message_loading)

        view?.setBackgroundColor(Color.parseColor(Petram.config!!.theme.appBackgroundColor))

        if (isColorDark(Color.parseColor(Petram.config!!.theme.appBackgroundColor))) {

            // isColorDark decides the contrast: on a dark background the spinner uses white,
            // otherwise the theme's primary color, each applied as a MULTIPLY color filter.
            view?.findViewById<ProgressBar>(R.id.progressIndicator)?.indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)

        } else {

            view?.findViewById<ProgressBar>(R.id.progressIndicator)?.indeterminateDrawable?.setColorFilter(Color.parseColor(Petram.config!!.theme.primaryColor), PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * Must be called while the view exists, because requireView and context!! throw before the
     * view is created or after the fragment is detached.
     */
    fun handleError(error: Error) {

        val icon = view?.findViewById<IconicsImageView>(R.id.icon)

        // Hiding the spinner and showing the icon turns the loading screen into the error screen.
        view?.findViewById<ProgressBar>(R.id.progressIndicator)?.visibility = View.GONE

        icon?.visibility = View.VISIBLE

        if (isColorDark(Color.parseColor(Petram.config!!.theme.appBackgroundColor))) {

            view?.findViewById<ProgressBar>(R.id.progressIndicator)?.indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)

        } else {

            view?.findViewById<ProgressBar>(R.id.progressIndicator)?.indeterminateDrawable?.setColorFilter(Color.parseColor(Petram.config!!.theme.primaryColor), PorterDuff.Mode.MULTIPLY)
        }

        // NotFound and Unauthorized get fixed titles, icons and messages; every other type gets a
        // generic title and its own detail text.
        when (error.type) {

            ErrorType.NotFound -> {

                activity?.title = "Not Found"

                if (icon != null) {

                    // The icon is sized at 64dp and drawn in iconColor, so it follows the same
                    // contrast rule as the spinner.
                    icon.icon = IconicsDrawable(this.requireActivity().applicationContext).icon(FontAwesome.Icon.faw_ban).color(this.iconColor()).sizeDp(64)
                }

                IconSnackBar.error(context!!, "Failed to locate page. Please try again.", this.resources, this.requireView()).show()
            }

            ErrorType.Unauthorized -> {

                activity?.title = "Unauthorized"

                if (icon != null) {

                    icon.icon = IconicsDrawable(this.requireActivity().applicationContext).icon(FontAwesome.Icon.faw_lock).color(this.iconColor()).sizeDp(64)
                }

                IconSnackBar.error(context!!, "You are not authorized to view this page.", this.resources, this.requireView()).show()
            }

            else -> {

                activity?.title = "Error"

                if (icon != null) {

                    icon.icon = IconicsDrawable(this.requireActivity().applicationContext).icon(FontAwesome.Icon.faw_exclamation_circle).color(this.iconColor()).sizeDp(64)
                }

                // Other error types pass the error's detail text straight to the snackbar.
                IconSnackBar.error(context!!, error.detail, this.resources, this.requireView()).show()
            }

        }
    }


    /**
     * Returns white for a dark app background and the parsed primary color otherwise; both values
     * come from Petram.config, which must be set.
     */
    private fun iconColor(): Int {

        return if (isColorDark(Color.parseColor(Petram.config!!.theme.appBackgroundColor))) {

            Color.WHITE

        } else {

            Color.parseColor(Petram.config!!.theme.primaryColor)
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param pageID the ID of the page to show.
         * @return A new instance of fragment RemotePageFragment.
         */

        fun newInstance(pageID: String): RemotePageFragment {

            // Stores the page ID under "page_id" in the arguments bundle, so the ID survives
            // fragment recreation.
            val fragment = RemotePageFragment()

            val bundle = Bundle()

            bundle.putString("page_id", pageID)

            fragment.arguments = bundle

            return fragment
        }
    }
}
