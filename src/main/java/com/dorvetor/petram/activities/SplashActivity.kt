/*
 * Shows the splash screen by placing a SplashFragment in R.id.container, passing it an optional
 * deep-link id and a reload flag taken from the launching intent.
 */
package com.dorvetor.petram.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.ui.splash.SplashFragment

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Petram.diagnostics?.log("Showing splash activity")
        // On recreation the fragment manager restores the existing fragment, so it is only added
        // on first creation, and commitNow applies it at once.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.container, SplashFragment.newInstance(extractDeepLink(), intent.getBooleanExtra("reload", false))).commitNow()
    }


    /**
     * Returns null when the intent has no extras or no "message_id" string.
     */
    private fun extractDeepLink(): String? {
        val extras = intent.extras ?: return null
        return extras.getString("message_id")
    }
}
