/*
 * Lists assignments in two segments, active and completed, and has a refresh button that fetches
 * them again. The state field picks which kind AssignmentsAdapter shows, and reload rebuilds the
 * adapter for the current state. reload runs from setup, onCreate, each resume, each segment
 * change and each successful fetch. refresh shows a loading dialog, hands the fetched list to
 * Petram.assignments and reloads, or shows an error snackbar. Petram.config must already be
 * loaded, because the theme colours are read from it with non-null assertions.
 */
package com.dorvetor.petram.activities

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButton
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.adapters.AssignmentType
import com.dorvetor.petram.adapters.AssignmentsAdapter
import com.dorvetor.petram.ui.misc.IconSnackBar
import com.mikepenz.iconics.view.IconicsButton

class AssignmentsActivity : BaseActivity() {

    lateinit var adapter: AssignmentsAdapter

    /**
     * Starts at Active, so the active list is shown until the segment changes.
     */
    var state : AssignmentType = AssignmentType.Active

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbar.setTitleTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))
        title = ""

        setupStatusAndToolbar(toolbar)
        setupMenu(savedInstanceState, toolbar)

        findViewById<IconicsButton>(R.id.refresh_button).setTextColor(Color.parseColor(Petram.config!!.theme.navigationBarTextColor))

        setup()
        reload()

    }

    override fun onResume() {
        super.onResume()
        reload()
    }


    private fun setup() {
        // Changing the segment sets the state and shows its list.
        findViewById<SegmentedButtonGroup>(R.id.toggle_button).setOnPositionChangedListener { position ->
            when(position){
                0 -> state = AssignmentType.Active
                // Any position other than 0 or 1 leaves the state as it was, but the list is still
                // reloaded.
                1 -> state = AssignmentType.Completed
                else -> {}
            }
            reload()
        }

        reload()

        // The primary colour is swapped for the navigation bar text colour only when it is exactly
        // "#ffffff" or "#fff". Another spelling, such as "#FFFFFF", keeps the primary colour.
        val color = if (Petram.config!!.theme.primaryColor == "#ffffff" || Petram.config!!.theme.primaryColor == "#fff") {
            Petram.config!!.theme.navigationBarTextColor
        } else Petram.config!!.theme.primaryColor

        findViewById<SegmentedButton>(R.id.toggle_button_active)
            .setSelectedTextColor(Color.parseColor(color))

        findViewById<SegmentedButton>(R.id.toggle_button_completed)
            .setSelectedTextColor(Color.parseColor(color))

        findViewById<IconicsButton>(R.id.refresh_button).apply {
            setHighlightColor(Color.RED)
            setOnClickListener { refresh() }
        }

    }

    private fun refresh() {

        val dialog: AlertDialog = showLoadingDialog(this, null)

        // The request is asynchronous; the observer runs once the response arrives, while this
        // screen is shown.
        Petram.api.fetchAssignments()
            .observe(this) {
                // The dialog is dismissed before any outcome is handled, including failures.
                dialog.dismiss()
                // A response with assignments takes precedence over one with an error. If it has
                // neither, a fixed message is shown. The chain relies on reload and show returning
                // Unit, which is non-null, so the later branches are skipped.
                it.assignments?.let {
                    // The list is stored before reload, so the adapter built there is created
                    // after the store has the fetched assignments.
                    Petram.assignments.setAssignments(it)
                    reload()

                } ?: it.error?.let {
                    IconSnackBar.error(applicationContext, it.detail, resources, findViewById(R.id.main_layout)).show()

                } ?: IconSnackBar.error(applicationContext, "Failed to fetch assignments, please try again.", resources, findViewById(R.id.main_layout)).show()
            }

    }

    fun reload(){
        // The new adapter is built from the current state alone; nothing from the previous adapter
        // carries over.
        adapter = AssignmentsAdapter(state, applicationContext, this)
        findViewById<RecyclerView>(R.id.listView).apply {

            layoutManager = LinearLayoutManager(applicationContext).apply { orientation = LinearLayoutManager.VERTICAL }
            adapter = this@AssignmentsActivity.adapter
        }
    }

}
