/*
 * Shows a RemotePageFragment for the "page_id" extra, then fetches that page through Petram.api
 * behind a loading dialog. On success it tracks a page-viewed analytics event, with the optional
 * "attribution" extra, and swaps in a regular PageFragment. On error, the placeholder fragment, if
 * still referenced, displays it.
 */
package com.dorvetor.petram.activities

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.ui.page.PageFragment
import com.dorvetor.petram.ui.page.RemotePageFragment

internal class RemotePageActivity : BaseActivity() {
    /**
     * Set only on first creation and cleared once the real page replaces it, so errors reach it
     * only while it is the visible placeholder.
     */
    private var remotePageFragment: RemotePageFragment? = null

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val config = Petram.config!!
        toolbar.setTitleTextColor(Color.parseColor(config.theme.navigationBarTextColor))
        // The "page_id" extra is mandatory; if it is missing, the !! throws.
        val pageID = intent.extras?.getString("page_id")!!

        if (savedInstanceState == null) {
            remotePageFragment = RemotePageFragment.newInstance(pageID)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, remotePageFragment!!)
                .commitNow()
        }

        setupMenu(savedInstanceState, toolbar)
        // The fetch runs on every creation, including recreation, when the placeholder field is
        // still null.
        loadRemotePage(pageID)
    }

    private fun loadRemotePage(pageID: String) {
        val dialog = showLoadingDialog(this, R.string.message_loading)
        Petram.api.getPage(applicationContext, pageID).observe(this) { response ->
            dialog.dismiss()
            if (response.page != null) {
                val fragment = PageFragment.newInstance(pageID)
                // Attribution is optional; a missing or differently typed extra yields null
                // through as?.
                val attribution = intent.extras?.getSerializable("attribution")
                        as? Attribution
                Petram.analytics.track(AnalyticEvent.pageViewed(
                        applicationContext,
                        response.page!!,
                        attribution
                ))
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitNow()
                // The replaced placeholder is dropped, so later error responses are no longer
                // routed to it.
                this.remotePageFragment = null
            } else if (response.error != null) {
                remotePageFragment?.handleError(response.error!!)
            }
        }
    }
}
