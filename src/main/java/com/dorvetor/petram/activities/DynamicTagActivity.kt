/*
 * Shows a list of user tags from the API and sends the list back when the user saves. onCreate may
 * parse an Action from the "action_data" JSON extra. That Action picks the screen title and which
 * API call loadTags makes. It also supplies the optional description item and the save button
 * text. Each load callback dismisses its loading dialog, then either passes the tags to renderTags
 * or shows an error snackbar. renderTags keeps the list in `tags`, and submit later sends that
 * same list to updateDynamicTags, so a save only carries tags from the last successful load.
 */
package com.dorvetor.petram.activities

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.UserTag
import com.dorvetor.petram.models.actions.Action
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.dorvetor.petram.util.DateDeserializer
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import java.util.Date

class DynamicTagActivity : BaseActivity() {

    /**
     * The adapter attached to listView; renderTags only appends to it and never clears it, so each
     * call adds another description item and section.
     */
    private val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Holds the list last passed to renderTags; submit sends it, and it stays empty until a load
     * succeeds.
     */
    private var tags: List<UserTag> = listOf()
    /**
     * Null when the intent has no "action_data" string; when set, it chooses the endpoint, title,
     * description item and button text.
     */
    private var action: Action? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dynamic_tag)

        showBackButton = true

        val bundle = intent.extras

        bundle?.let { extras ->
            extras.getString("action_data")?.let {
                // Underscore naming maps JSON keys onto camelCase fields, for example
                // "save_button_text" to saveButtonText, and Dates go through DateDeserializer.
                val gson = GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .registerTypeAdapter(Date::class.java, DateDeserializer())
                        .create()
                // Gson throws JsonSyntaxException on malformed JSON, and nothing here catches it.
                action = gson.fromJson(it, Action::class.java)
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        // Requires Petram.config to be non-null, and the color string must be in a form
        // Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
        findViewById<Toolbar>(R.id.toolbar)
                .setTitleTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))

        setupStatusAndToolbar(findViewById<Toolbar>(R.id.toolbar))
        setupMenu(savedInstanceState, findViewById<Toolbar>(R.id.toolbar))

        // Uses the action's dynamic tag title when both exist, otherwise the communication
        // preferences title resource.
        action?.dynamicTag?.let {
            supportActionBar?.setTitle(it.title)
        } ?: run {
            supportActionBar?.setTitle(R.string.activity_title_comm_prefs)
        }

        // Runs after `action` is parsed, because loadTags branches on it.
        loadTags()

        setupMenu(savedInstanceState, findViewById<Toolbar>(R.id.toolbar))
    }

    private fun loadTags() {
        // Copying the mutable property into a local val lets Kotlin smart-cast it to non-null for
        // the call.
        val action = this.action
        if (action == null) {
            loadDynamicTags()
        } else {
            loadDynamicActionTags(action)
        }
    }

    private fun loadDynamicTags() {
        val dialog = showLoadingDialog(this, R.string.message_loading)
        findViewById<TextView>(R.id.textView).setText(R.string.message_loading)

        // The observer is bound to this activity's lifecycle. It has three outcomes: tags present,
        // which renders them; an error object, whose detail goes into the snackbar; or neither,
        // which shows a generic message.
        Petram.api.getDynamicTags(applicationContext)
                .observe(this, androidx.lifecycle.Observer {
                    dialog.dismiss()
                    val userTags = it.userTags
                    if (userTags != null) {
                        runOnUiThread {
                            renderTags(userTags)
                        }
                    } else {
                        if (it.error != null) {
                            // The snackbar is skipped if main_layout is not in the layout.
                            findViewById<View>(R.id.main_layout)?.let { mainLayout ->
                                IconSnackBar.error(
                                        this, "Failed to fetch tags: ${it.error?.detail}", resources, mainLayout)
                                        .show()
                            }
                        } else {
                            findViewById<View>(R.id.main_layout)?.let { mainLayout ->
                                IconSnackBar.error(this, "Failed to fetch tags, please try again later.",
                                        resources, mainLayout).show()
                            }
                        }
                    }
                })
    }

    private fun loadDynamicActionTags(action: Action) {
        val dialog = showLoadingDialog(this, R.string.message_loading)
        findViewById<TextView>(R.id.textView).setText(R.string.message_loading)

        // Follows the same three-outcome handling as loadDynamicTags but queries tags for this
        // action, with "preferences" wording.
        Petram.api.getActionTags(action, applicationContext)
                .observe(this, androidx.lifecycle.Observer {
                    dialog.dismiss()
                    val userTags = it.userTags
                    if (userTags != null) {
                        renderTags(userTags)
                    } else {
                        if (it.error != null) {
                            findViewById<View>(R.id.main_layout)?.let { mainLayout ->
                                IconSnackBar.error(
                                        this, "Failed to fetch preferences: ${it.error?.detail}", resources,
                                        mainLayout)
                                        .show()
                            }
                        } else {
                            findViewById<View>(R.id.main_layout)?.let { mainLayout ->
                                IconSnackBar.error(this, "Failed to fetch preferences, please try again later.",
                                        resources, mainLayout).show()
                            }
                        }
                    }
                })
    }

    private fun renderTags(tags: List<UserTag>) {
        this.tags = tags

        // With no tags, the message is set and the flipper advances, and the early return means
        // the submit button never gets a click listener.
        if (tags.isEmpty()) {
            findViewById<TextView>(R.id.textView).setText(R.string.message_empty_comm_prefs)
            findViewById<ViewFlipper>(R.id.flipper).showNext()
            return
        }

        findViewById<ViewFlipper>(R.id.flipper).showPrevious()

        // Filled with items but never attached to the list
        val tagAdapter = GroupAdapter<GroupieViewHolder>()

        val section = Section()

        // When present, the description is added before the section, so it sits at the top of the
        // list.
        action?.dynamicTag?.description?.let {
            adapter.add(DynamicTagMarkdownItem(it, applicationContext, this))
        }

        for (tag in this.tags) {
            tagAdapter.add(DynamicTagItem(tag, applicationContext, this))
        }

        // Builds one DynamicTagItem per tag, in list order, inside a single Section.
        for (preference in this.tags) {
            section.add(DynamicTagItem(preference, applicationContext, this))
        }

        adapter.add(section)

        // A single state set, enabled, mapped to the theme's primary color tints the button.
        val colorStateList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(Color.parseColor(Petram.config!!.theme.primaryColor))
        )

        findViewById<MaterialButton>(R.id.submitButton).backgroundTintList = colorStateList
        findViewById<MaterialButton>(R.id.submitButton).setTextColor(
                Color.parseColor(Petram.config!!.theme.navigationBarTextColor))
        findViewById<MaterialButton>(R.id.submitButton).setOnClickListener {
            submit()
        }

        // Replaces the button's layout text only when the action supplies one.
        action?.dynamicTag?.saveButtonText?.let {
            findViewById<MaterialButton>(R.id.submitButton).text = it
        }

        val linearLayoutManager = LinearLayoutManager(applicationContext)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.listView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.listView).adapter = adapter
        // Each call to renderTags adds another divider decoration to the same RecyclerView.
        findViewById<RecyclerView>(R.id.listView).addItemDecoration(
                HorizontalDividerItemDecoration.Builder(applicationContext).build())

    }

    /**
     * Sends this.tags as they are when the button is pressed; on success it shows a snackbar and
     * then closes via onBackPressed.
     */
    private fun submit() {
        val dialog = showLoadingDialog(this, R.string.text_saving)

        Petram.api.updateDynamicTags(applicationContext, this.tags)
                .observe(this, androidx.lifecycle.Observer {
                    dialog.dismiss()
                    // Any non-null error counts as failure; otherwise the save is treated as
                    // successful.
                    if (it.error != null) {
                        findViewById<View>(R.id.main_layout)?.let { mainLayout ->
                            IconSnackBar.error(
                                    this, "Failed to update communication preferences: " +
                                    "${it.error?.detail}", resources, mainLayout)
                                    .show()
                        }
                    } else {
                        IconSnackBar.success(applicationContext, R.string.message_prefsSaved,
                                resources, findViewById<View>(R.id.main_layout)).show()
                        onBackPressed()
                    }
                })
    }
}
