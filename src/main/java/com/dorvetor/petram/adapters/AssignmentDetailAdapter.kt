/*
 * Builds all rows once at construction: the assignment's own row, then one row per task in list
 * order.
 */
package com.dorvetor.petram.adapters

import android.app.Activity
import android.content.Context
import com.dorvetor.petram.models.Assignment
import com.dorvetor.petram.ui.assignments.AssignmentTaskItem
import com.dorvetor.petram.ui.assignments.AssignmentItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

/**
 * The assignment's card, then its tasks numbered from 1.
 */
class AssignmentDetailAdapter(assignment: Assignment, context: Context, activity: Activity) : GroupAdapter<GroupieViewHolder>() {
    init {
        add(AssignmentItem(assignment, context, activity, true))
        // index is zero-based, so the first task is numbered 1; an empty task list leaves only the
        // assignment row.
        assignment.tasks.forEachIndexed { index, task ->
            add(AssignmentTaskItem(assignment, task, index + 1, context, activity, true))
        }
    }
}
