/*
 * Builds the Settings list once in onCreate by adding rows to one GroupAdapter in display order,
 * then hands that adapter to the RecyclerView with dividers. Sign-in state and the config's
 * locales are read only at that point.
 */
package com.dorvetor.petram.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

/**
 * The Settings screen: SettingsItem rows, with one LocaleItem row per language the config offers.
 * The account rows and sign out are listed only while signed in.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Filled in onCreate; the rows appear in the order of the add calls.
     */
    private val adapter = GroupAdapter<GroupieViewHolder>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setupStatusAndToolbar(toolbar)
        setupMenu(savedInstanceState, toolbar)

        supportActionBar?.setTitle(R.string.navigation_title_settings)

        // Account rows come first, and only for a signed-in user.
        if (Petram.isLoggedIn) {
            add(SettingsItemType.UserDetail)
            add(SettingsItemType.MFA)
            add(SettingsItemType.ChangePassword)
        }
        add(SettingsItemType.CommunicationPreferences)
        // A null config or an empty locale list adds no language rows; otherwise one row per
        // locale sits between preferences and the legal rows.
        Petram.config?.locales?.forEach {
            adapter.add(LocaleItem(it, applicationContext, this))
        }
        add(SettingsItemType.Legal)
        add(SettingsItemType.TermsOfUse)
        add(SettingsItemType.PrivacyPolicy)
        // Sign out goes last, again only when signed in.
        if (Petram.isLoggedIn) {
            add(SettingsItemType.Logout)
        }

        findViewById<RecyclerView>(R.id.listView).apply {
            layoutManager = LinearLayoutManager(applicationContext)
            // The qualified this picks the activity's adapter field, not the RecyclerView's own
            // adapter property inside apply.
            adapter = this@SettingsActivity.adapter
            addItemDecoration(HorizontalDividerItemDecoration.Builder(applicationContext).build())
        }
    }

    private fun add(type: SettingsItemType) {
        adapter.add(SettingsItem(type, applicationContext, this))
    }
}
