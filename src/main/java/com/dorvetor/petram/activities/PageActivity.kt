/*
 * Shows the page named by the "page_id" extra in a PageFragment, records diagnostics keys, and
 * sets up the toolbar and menu through BaseActivity helpers. When that page is the application's
 * home page, it also loads a logo into the toolbar image, enables a hidden long-press
 * authentication trigger and may route to an MFA prompt. A JSON "message" extra becomes a snack
 * bar. The shake detector is built in onCreate, registered in onResume and unregistered in
 * onPause, so shakes reload the page only while the activity is in the foreground.
 */
package com.dorvetor.petram.activities

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Binder
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.SnackMessage
import com.dorvetor.petram.SnackMessageType
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.ui.misc.ShakeDetector
import com.dorvetor.petram.ui.page.PageFragment
import com.squareup.picasso.Picasso

internal class PageActivity : BaseActivity() {
    /**
     * These stay null until detectShake runs, which is why onResume and onPause use safe calls.
     */
    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var mShakeDetector: ShakeDetector? = null

    // Deserializes JSON into the reified type using a TypeToken
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The "page_id" extra is mandatory; if it is missing, the !! throws before any UI is set
        // up.
        val pageID = intent.extras?.getString("page_id")!!

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so replacing it again is unnecessary.
        if (savedInstanceState == null) {
            val fragment = PageFragment.newInstance(pageID, intent.extras?.getString("menu_id"))
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        }

        // Signed-out sessions are tagged with the user id "public" in diagnostics.
        val userID = Petram.user?.id ?: "public"
        Petram.diagnostics?.log("Showing page activity $pageID")
        Petram.diagnostics?.setCustomKey("page_id", pageID)
        Petram.diagnostics?.setCustomKey("logged_in", Petram.isLoggedIn)
        Petram.diagnostics?.setCustomKey("user_id", userID)
        setupStatusAndToolbar(toolbar)
        setupMenu(savedInstanceState, toolbar)

        // Petram.application must be set by now; the home-only setup runs only when this page's id
        // matches the home page id.
        if (pageID == Petram.application!!.home().id) {
            configureHome()
        }

        handleMessage()
        detectShake()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        mSensorManager?.registerListener(
            mShakeDetector, mAccelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
    }

    override fun onPause() {
        mSensorManager?.unregisterListener(mShakeDetector)
        super.onPause()
    }

    /**
     * Only builds the detector; listening starts when onResume registers it.
     */
    private fun detectShake() {
        mSensorManager = getSystemService(
            Context.SENSOR_SERVICE
        ) as SensorManager
        mAccelerometer = mSensorManager
            ?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mShakeDetector = ShakeDetector().apply {
            setOnShakeListener(object :
                ShakeDetector.OnShakeListener {
                override fun onShake(count: Int) {
                    // Every shake reloads this activity through the router, whatever the shake
                    // count.
                    Petram.router.reload(this@PageActivity)
                }
            })
        }
    }

    private fun configureHome() {
        // Outside a binder call, getCallingUid returns this process's uid, so the lookup yields
        // the app's own package, which is then searched for the "logo" drawable.
        val packageName = this
            .applicationContext
            ?.packageManager
            ?.getNameForUid(Binder.getCallingUid())
        val resourceId = resources
            ?.getIdentifier("logo", "drawable", packageName)
        // The "logo" drawable must exist, because getIdentifier returns 0 when it is not found.
        val logo = resources
            ?.getDrawable(resourceId!!)
        val imageView = findViewById<ImageView>(R.id.toolbar_image)
        imageView?.setImageDrawable(logo)
        // A long press consumes the event and may present authentication.
        imageView?.setOnLongClickListener {
            toggleAuthenticationProvider()
            true
        }
        Petram.authenticationProvider?.validate(this)
        // A remote logo is preferred: the navigation logo URL if set, otherwise the company logo.
        // The bundled logo is shown as the placeholder meanwhile.
        Petram.config?.let {
            val logoUrl = it.assets.logoNavigationUrl
            if (logoUrl != null) {
                Picasso.get()
                    .load(logoUrl.toString())
                    .placeholder(logo!!)
                    .fit().centerInside().noFade()
                    .into(imageView)
            } else {
                Picasso.get()
                    .load(it.assets.companyLogoUrl.toString())
                    .placeholder(logo!!)
                    .fit().centerInside().noFade()
                    .into(imageView)
            }
        }

        // The prompt appears only for logged-in users when the MFA config asks for it; promptShown
        // is set before routing, and required() is passed to the prompt.
        if (Petram.isLoggedIn && Petram.config!!.mfa.shouldShowPrompt()) {
            Petram.config!!.mfa.promptShown = true
            Petram.router.mfaPrompt(this, Petram.config!!.mfa.required())
        }
    }

    private fun handleMessage() {
        val messageString = intent.extras?.getString("message")
        if (messageString != null) {
            val root = findViewById<View>(R.id.main_layout)
            // The extra holds a SnackMessage serialized as JSON and parsed through the reified
            // helper above.
            val message = Gson().fromJson<SnackMessage>(messageString)
            // Only Error shows an error bar; every other type shows success. Text wins over resID,
            // and if both are null nothing is shown.
            when (message.type) {
                SnackMessageType.Error -> {
                    if (message.message != null)
                        IconSnackBar.error(applicationContext, message.message!!, resources, root).show()
                    else if (message.resID != null)
                        IconSnackBar.error(applicationContext, message.resID!!, resources, root).show()
                }
                else -> {
                    if (message.message != null)
                        IconSnackBar.success(applicationContext, message.message!!, resources, root).show()
                    else if (message.resID != null)
                        IconSnackBar.success(applicationContext, message.resID!!, resources, root).show()
                }
            }
        }
    }

    private fun toggleAuthenticationProvider() {
        val auth = Petram.authenticationProvider
        // Authentication is presented only when a provider exists and is not already live; the
        // toast announces it.
        if (auth != null && !auth.live) {
            Toast.makeText(this, R.string.message_presentAuth, Toast.LENGTH_SHORT).show()
            auth.present(this)
        }
    }
}
