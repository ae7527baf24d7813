/*
 * Shows the details of one assignment. onCreate resolves the assignment from the intent through
 * Petram.assignments and sets the toolbar title from it. On every resume, onResume runs the
 * store's pageViewCheck, surveyCheck and clear, in that order, and then loadData binds a fresh
 * AssignmentDetailAdapter to the list. So the list is rebuilt each time the screen returns to the
 * foreground.
 */
package com.dorvetor.petram.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.adapters.AssignmentDetailAdapter
import com.dorvetor.petram.models.Assignment

class AssignmentDetailActivity : BaseActivity() {
    lateinit var assignment: Assignment
    lateinit var adapter: AssignmentDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_detail)
        // Requires an "assignment_id" extra that names a known assignment; a missing extra or an
        // unknown id throws here.
        assignment = intent.extras?.getString("assignment_id")?.let { Petram.assignments.lookup(it) }!!
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = assignment.title
        setupStatusAndToolbar(toolbar)
        setupMenu(savedInstanceState, toolbar)
    }

    override fun onResume() {
        super.onResume()
        Petram.assignments.pageViewCheck(this)
        Petram.assignments.surveyCheck(this)
        Petram.assignments.clear()
        loadData()
    }

    private fun loadData() {
        // Each call builds a new adapter and a new vertical layout manager, replacing the previous
        // ones, and passes in the assignment that onCreate looked up once.
        adapter = AssignmentDetailAdapter(assignment, applicationContext, this)
        findViewById<RecyclerView>(R.id.listView).apply {

            layoutManager = LinearLayoutManager(applicationContext).apply { orientation = LinearLayoutManager.VERTICAL }
            adapter = this@AssignmentDetailActivity.adapter
        }
    }
}
