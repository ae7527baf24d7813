/*
 * Hosts CardDetailFragment for one card. The card comes from the intent as the "card" string
 * extra, and an "attribution" extra may optionally be passed as well. The fragment is added only
 * when there is no saved state, so recreation does not place a second copy in the container. A
 * missing card extra throws.
 */
package com.dorvetor.petram.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.ui.misc.CardDetailFragment

class CardDetailActivity : BaseActivity() {
    /**
     * Captures T, with its type arguments, through an anonymous TypeToken subclass so that Gson
     * can parse JSON into generic types.
     */
    private inline fun <reified T> Gson.fromJson(json: String) = this.fromJson<T>(json, object: TypeToken<T>() {}.type)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val card = intent.extras?.getString("card")
        val attribution = intent.extras?.getSerializable("attribution") as Attribution?

        if (savedInstanceState == null) {
            val fragment = CardDetailFragment.newInstance(card!!, attribution)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        }
        setupStatusAndToolbar(toolbar)
        setupMenu(savedInstanceState, toolbar)
    }
}
