/*
 * Fetches the RSS feed at the "rss_url" extra through Petram.api and shows a loading dialog until
 * the observed response arrives. A returned channel replaces the container with a new feed
 * fragment. An error goes to the current fragment, and an empty one is created first if none
 * exists yet.
 */
package com.dorvetor.petram.activities

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.ui.misc.RSSFeedFragment

internal class RSSFeedActivity : BaseActivity() {
    /**
     * Holds the last fragment placed in the container, so that later errors reach it.
     */
    private var rssFragment: RSSFeedFragment? = null

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rss_feed)
        showBackButton = true
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val config = Petram.config!!
        toolbar.setTitleTextColor(Color.parseColor(config.theme.navigationBarTextColor))
        // The "rss_url" extra is mandatory; if it is missing, the !! throws.
        val rssURL = intent.extras?.getString("rss_url")!!
        setupMenu(savedInstanceState, toolbar)
        loadRSSFeed(rssURL)
    }

    private fun loadRSSFeed(rssURL: String) {
        val dialog = showLoadingDialog(this, R.string.message_loading)
        // The observer is tied to this activity's lifecycle, and the dialog is dismissed on any
        // response.
        Petram.api.rssFeed(rssURL).observe(this) { response ->
            dialog.dismiss()
            if (response.channel != null) {
                val fragment = RSSFeedFragment.newInstance(response.channel!!)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitNow()
                this.rssFragment = fragment
            } else if (response.error != null) {
                // With no feed shown yet, an empty list carries the error.
                if (this.rssFragment == null) {
                    this.rssFragment = RSSFeedFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.container, this.rssFragment!!).commitNow()
                }
                this.rssFragment?.handleError(response.error!!)
            }
        }
    }
}
