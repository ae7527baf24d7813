/*
 * Shows the splash screen while Petram.load fetches the application data, then routes the user
 * onward, demands an app update, or offers a retry. onActivityCreated first calls resetState to
 * put the screen in its loading look, then observes the load result with handleResponse. A
 * successful response is stored on Petram and either triggers the forced-update screen or runs the
 * registered callbacks and calls finish. The forced-update and error screens share error_label and
 * btn_action, and resetState hides both again before each load.
 */
package com.dorvetor.petram.ui.splash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.button.MaterialButton
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Config
import com.dorvetor.petram.networking.ApplicationResponse
import com.dorvetor.petram.ui.home.SplashViewModel
import com.squareup.picasso.Picasso

import java.net.URL

class SplashFragment : Fragment() {
    private lateinit var viewModel: SplashViewModel
    // Kept in the arguments, so a fragment the system recreates still has them.
    val messageID: String? get() = arguments?.getString("message_id")
    /**
     * getBoolean falls back to false when the key is missing, and a missing bundle also gives
     * false. This value only affects the first load; a retry always passes true.
     */
    val reload: Boolean get() = arguments?.getBoolean("reload") ?: false

    companion object {
        /**
         * A null messageID is stored as null and read back as null, which makes finish open home
         * instead of the inbox.
         */
        fun newInstance(messageID: String? = null, reload: Boolean = false): SplashFragment {
            val splash = SplashFragment()
            splash.arguments = bundleOf("message_id" to messageID, "reload" to reload)
            return splash
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs before loading starts, so the spinner is showing and any leftover label and
        // button are hidden while the request is in flight.
        resetState()
        viewModel = ViewModelProviders.of(this)
            .get(SplashViewModel::class.java)
        // The load result is observed with this fragment as lifecycle owner, so delivery follows
        // the fragment's lifecycle.
        Petram
            .load(context, null, null, reload)
            .observe(this, Observer {
                handleResponse(it)
            })
    }

    private fun handleResponse(res: ApplicationResponse) {
        val app = res.app
        // A response that carries an app counts as success. Its config is then asserted non-null,
        // so a response with an app but no config throws here.
        if (app != null) {
            Petram.application = app
            Petram.config = res.config!!
            Petram.diagnostics?.log("handleResponse, set Petram.config")

            // Check for forced update
            val forceUpdate: Config.ForceUpdate? = Petram.config!!.forceUpdate
            // When an update is forced, the callbacks and navigation are skipped, and the user
            // stays on this screen with only the update button.
            if (forceUpdate != null && forceUpdate.shouldForceUpdate(context!!)) {
                handleForceUpdate(forceUpdate)
            }
            else {
                // Each registered callback gets the fresh config before routing. The map keys are
                // ignored.
                for ((_, fn) in Petram.callbacks) {
                    fn.invoke(context!!, res.config!!)
                }
                finish()
            }
        } else {
            handleError(res.error)
        }
    }

    private fun finish() {
        // register the messaging token if already a user
        if (Petram.user != null && Petram.messagingToken != null) {
            Petram.api.registerToken(
                activity!!.applicationContext,
                Petram.messagingToken!!
            )
        }

        // Because messageID comes from the arguments, opening a notification's message still works
        // after the fragment is recreated.
        if (messageID != null) {
            Petram.router.inbox(activity, messageID!!)
        } else {
            Petram.router.home(activity)
        }
    }

    private fun handleForceUpdate(forceUpdate: Config.ForceUpdate) {
        val label = view?.findViewById<AppCompatTextView>(R.id.error_label)
        val progressIndicator = view?.findViewById<ProgressBar>(R.id.progressIndicator)
        val button = view?.findViewById<MaterialButton>(R.id.btn_action)

        // INVISIBLE rather than GONE keeps the spinner's layout space, so the label and button do
        // not shift.
        label?.visibility = View.VISIBLE
        button?.visibility = View.VISIBLE
        progressIndicator?.visibility = View.INVISIBLE

        label?.text = getString(
            R.string.message_appOutOfDate, forceUpdate.androidMinimumVersion!!
        )
        button?.setText(R.string.message_updateApp)
        button?.setOnClickListener { updateApp() }
    }

    private fun handleError(error: com.dorvetor.petram.networking.Error?) {
        val label = view?.findViewById<AppCompatTextView>(R.id.error_label)
        val progressIndicator = view?.findViewById<ProgressBar>(R.id.progressIndicator)
        val button = view?.findViewById<MaterialButton>(R.id.btn_action)

        label?.visibility = View.VISIBLE
        button?.visibility = View.VISIBLE
        progressIndicator?.visibility = View.INVISIBLE

        // The label shows the same fixed load message whatever error came back, and the button
        // retries.
        label?.setText(R.string.message_loadApp)
        button?.setText(R.string.message_reload)
        button?.setOnClickListener { reload() }
    }

    private fun updateApp() {
        // A store URL from the config takes priority. Otherwise the store listing is built from
        // this app's package name.
        val appUrl: URL? = Petram.config?.urls?.androidAppUrl
        if (appUrl != null) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(appUrl.toString())
                )
            )
        } else {
            val appPackageName = context?.packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }
    }

    private fun reload() {
        // Restoring the loading look first means a second failure shows the error screen again
        // from a clean state.
        resetState()
        Petram
            .load(context, null, null, true)
            .observe(this, Observer {
                handleResponse(it)
            })
    }

    private fun resetState() {
        val button = view?.findViewById<MaterialButton>(R.id.btn_action)
        button?.visibility = View.INVISIBLE
        val label = view?.findViewById<AppCompatTextView>(R.id.error_label)
        label?.visibility = View.INVISIBLE
        val logoView = view?.findViewById<ImageView>(R.id.logoView)
        // The name found for the calling uid is used as the package for the resource lookups
        // below.
        val packageName: String? = context?.packageManager?.getNameForUid(Binder.getCallingUid())

        // Load logo
        val fallbackImgId = resources.getIdentifier("splash_logo", "drawable", packageName)
        val drawable = resources.getDrawable(fallbackImgId)
        logoView?.setImageDrawable(drawable)

        // Load background color
        val colorIdPrimary = resources.getIdentifier("colorSplash", "color", packageName)
        val colorIdAccent = resources.getIdentifier("colorAccent", "color", packageName)
        val colorPrimary = resources.getColor(colorIdPrimary)
        val colorAccent = resources.getColor(colorIdAccent)
        view?.setBackgroundColor(colorPrimary)

        // Progress indicator
        val progressIndicator = view?.findViewById<ProgressBar>(R.id.progressIndicator)
        progressIndicator?.visibility = View.VISIBLE
        // On a white background a white spinner would vanish, so it is tinted with the accent
        // color. Any other background gets a white spinner.
        if (colorPrimary == Color.WHITE) {
            progressIndicator
                ?.indeterminateDrawable
                ?.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY)
        } else {
            progressIndicator
                ?.indeterminateDrawable
                ?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        }

        // Petram.config is set only by a successful handleResponse, so the first entry shows the
        // bundled logo. On later resets, the remote logo loads with the bundled one as
        // placeholder.
        val config = Petram.config
        if (config != null) {
            Picasso
                .get()
                .load(config.assets.splashScreenLogoUrl.toString())
                .placeholder(drawable)
                .fit()
                .noFade()
                .into(logoView)
        }
    }
}
