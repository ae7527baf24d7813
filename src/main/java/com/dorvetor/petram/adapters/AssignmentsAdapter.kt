package com.dorvetor.petram.adapters

import android.app.Activity
import android.content.Context
import com.dorvetor.petram.Petram
import com.dorvetor.petram.ui.assignments.AssignmentItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * One row per assignment of the given state: the active ones, or the completed and expired ones.
 */
class AssignmentsAdapter(state: AssignmentType, context: Context, activity: Activity) : GroupAdapter<GroupieViewHolder>() {
    init {
        val assignments = when (state) {
            AssignmentType.Active -> Petram.assignments.active
            AssignmentType.Completed -> Petram.assignments.completed
        }
        for (assignment in assignments) {
            add(AssignmentItem(assignment, context, activity))
        }
    }
}
