/*
 * Tracks the user's assignments, splits them into active and finished lists, and runs one task at
 * a time. perform stores the chosen assignment and task and opens a page or survey link. Later,
 * pageViewCheck, surveyCheck or componentActioned reads that same pair, marks the task finished
 * locally and sends the assignment to Petram.api.updateAssignment. A reply carrying an assignment
 * goes through updateAssignment, which stores it, re-splits the lists, shows praise and clears the
 * active state. A failed reply restores the old task status and keeps the state, so the user can
 * retry. perform must run first, because every check returns while activeAssignment or activeTask
 * is null.
 */
package com.dorvetor.petram.models

import android.app.Activity
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.networking.AssignmentPayload
import com.dorvetor.petram.ui.misc.IconSnackBar
import java.util.Date
import java.util.concurrent.TimeUnit

class Assignments {
    /**
     * Set by perform and reset by clear; the check methods act only while both activeAssignment
     * and activeTask are set.
     */
    var activeAssignment: Assignment? = null
    var activeTask: AssignmentTask? = null
    /**
     * Only setAssignments refreshes active and completed from this list; writing those two
     * directly leaves it unchanged.
     */
    private var _assignments = listOf<Assignment>()

    fun assignments() = _assignments

    // Splits the assignments into active ones and completed or expired ones
    fun setAssignments(assignments: List<Assignment>) {
        _assignments = assignments
        // The two filters are exact opposites, so each assignment lands in exactly one list; one
        // that is both expired and incomplete goes to completed.
        active = _assignments.filter { a -> !(a.completed() || a.expired()) }
        completed = _assignments.filter { a -> a.completed() || a.expired() }
    }

    var active = listOf<Assignment>()
    var completed = listOf<Assignment>()
    /**
     * Whole seconds a PageViewed page must stay open. TimeUnit truncates, so with 10, a 9.9 s view
     * counts as 9 and is rejected.
     */
    var minPageViewTime = 10

    /**
     * Null when no assignment has this id.
     */
    fun lookup(id: String) = _assignments.firstOrNull { a -> a.id == id }

    /**
     * The pair is stored before any early return, so a task with missing data stays active but
     * skips the expired/completed clear below.
     */
    fun perform(assignment: Assignment, task: AssignmentTask, activity: Activity) {
        activeAssignment = assignment
        activeTask = task
        when (task.taskType) {
            AssignmentTaskType.ComponentActioned -> {
                val pageId = task.taskData.pageId ?: return
                // Only checked for presence here; componentActioned compares it against the
                // actioned component later.
                task.taskData.componentId ?: return
                Petram.router.page(activity, pageId, null, true)
            }
            AssignmentTaskType.PageViewed -> {
                // Set before pageId is checked, so timing starts even if no page is opened.
                taskStart = Date()
                val pageId = task.taskData.pageId ?: return
                Petram.router.page(activity, pageId, null, true)
            }
            AssignmentTaskType.Survey -> {
                task.taskData.surveyId ?: return
                // A null link ends perform without routing.
                val url = task.taskData.buildSurveyLink() ?: return
                Petram.router.web(activity, url)
            }
            else -> {
            }
        }
        // Navigation still happens for an expired or completed assignment, but the state is
        // dropped at once, so later checks send no update.
        if (assignment.expired() || assignment.completed()) {
            clear()
        }
    }

    fun clear() {
        taskStart = null
        activeTask = null
        activeAssignment = null
    }

    /**
     * Receives the server's copy of the assignment and matches it to the stored list by id; an id
     * no longer stored only clears state, with no message.
     */
    private fun updateAssignment(assignment: Assignment, task: AssignmentTask, activity: Activity) {

        val updatedAssignments = _assignments.toMutableList()
        val index = updatedAssignments.indexOfFirst { a -> a.id == assignment.id }
        if(index == -1){
            clear()
            return
        }
        val praise = listOf(
                "great job!",
                "nice work!",
                "excellent!",
                "awesome!"
        ).random()
        val root = activity.findViewById<View>(R.id.main_layout)
        // Example: the reply is InProgress and the task is Finished, so the task message shows. A
        // Finished reply praises the whole assignment. Any other status shows nothing.
        when (assignment.status) {
            AssignmentStatus.InProgress ->
                if (task.status == AssignmentStatus.Finished) {
                    IconSnackBar.success(
                            activity.applicationContext, "You have completed ${task.title}, $praise",
                            activity.resources, root
                    ).show()
                }
            AssignmentStatus.Finished -> {
                IconSnackBar.success(
                        activity.applicationContext, "You have completed all tasks for ${assignment.title}, $praise",
                        activity.resources, root
                ).show()
            }
            else -> {
            }
        }
        // Going through setAssignments re-splits the lists, so the assignment moves to completed
        // once completed() or expired() holds.
        updatedAssignments[index] = assignment
        setAssignments(updatedAssignments)
        // Always cleared, so the next task needs a new perform.
        clear()
    }

    /**
     * Start of the current PageViewed task; pageViewCheck returns while it is null.
     */
    var taskStart: Date? = null

    fun pageViewCheck(activity: Activity) {
        val assignment = activeAssignment ?: return
        val task = activeTask ?: return
        val start = taskStart ?: return
        if(task.status == AssignmentStatus.Finished){
            return
        }
        if (task.taskType != AssignmentTaskType.PageViewed) {
            return
        }
        val now = Date()
        // Example: start 12:00:00.000 and now 12:00:07.500 give 7500 ms, which is 7 s and below
        // 10. The error shows and state is kept for a later retry.
        val dif = Math.abs(now.time - start.time)
        val seconds = TimeUnit.SECONDS.convert(dif, TimeUnit.MILLISECONDS)
        if (seconds < minPageViewTime) {
            IconSnackBar.error(
                    activity.applicationContext,
                    "Please ensure you have taken enough time reading the page for ${task.title} task",
                    activity.resources, activity.findViewById(R.id.main_layout)
            ).show()
            return
        }
        // Marked finished locally before the server replies, and set back if the update fails.
        val status = task.status
        task.status = AssignmentStatus.Finished
        // Done before the payload is built from the assignment.
        assignment.updateTask(task)
        val payload = AssignmentPayload(
                assignmentId = assignment.id,
                assignment = assignment
        )


        // Observed with the activity's lifecycle, so the callback runs while it is shown.
        Petram.api.updateAssignment(payload).observe(activity as LifecycleOwner, { response ->
            if (response.assignment != null) {
                // The local task is passed, and its status is Finished here, so an InProgress
                // reply always shows the task praise.
                updateAssignment(response.assignment, task, activity)
                return@observe
            }

            // State is left active so the same check can run again.
            task.status = status
            if (response.error != null) {
                IconSnackBar.error(
                        activity.applicationContext, "Task Failed, ${response.error.detail}",
                        activity.resources, activity.findViewById(R.id.main_layout)
                ).show()
            } else {
                IconSnackBar.error(
                        activity.applicationContext, "Task Failed, please try again.",
                        activity.resources, activity.findViewById(R.id.main_layout)
                ).show()
            }

        })
    }

    /**
     * Unlike the other checks, this trusts the server's view of the task rather than the local
     * Finished status.
     */
    fun surveyCheck(activity: Activity) {
        val assignment = activeAssignment ?: return
        val task = activeTask ?: return
        if(task.status == AssignmentStatus.Finished){
            return
        }
        if (task.taskType != AssignmentTaskType.Survey) {
            return
        }
        val status = task.status
        task.status = AssignmentStatus.Finished
        assignment.updateTask(task)
        val payload = AssignmentPayload(
                assignmentId = assignment.id,
                assignment = assignment
        )
        Petram.api.updateAssignment(payload).observe(activity as LifecycleOwner, { response ->
            val a = response.assignment
            // Example: a reply with an assignment but no task of this taskId counts as a failure
            // and restores the status.
            val t = a?.tasks?.find { t -> t.taskId == task.taskId }
            if (a == null || t == null) {
                task.status = status
                if (response.error != null) {
                    IconSnackBar.error(
                            activity.applicationContext, "Task Failed, ${response.error.detail}",
                            activity.resources, activity.findViewById(R.id.main_layout)
                    ).show()
                } else {
                    IconSnackBar.error(
                            activity.applicationContext, "Task Failed, please try again.",
                            activity.resources, activity.findViewById(R.id.main_layout)
                    ).show()
                }
            } else {
                // A server-side unfinished task still gets stored through updateAssignment, which
                // clears the active state, so the survey must be started again via perform.
                if(t.status != AssignmentStatus.Finished){
                    IconSnackBar.error(
                            activity.applicationContext, "${t.title} was not completed!",
                            activity.resources, activity.findViewById(R.id.main_layout)
                    ).show()
                }
                updateAssignment(a, t, activity)
            }
        })
    }

    /**
     * Events from any component other than the task's componentId return with no change, so
     * unrelated taps are ignored while a task is active.
     */
    fun componentActioned(activity: Activity, componentID: String) {
        val assignment = activeAssignment ?: return
        val task = activeTask ?: return
        val componentId = task.taskData.componentId ?: return
        if (componentId != componentID) {
            return
        }
        if(task.status == AssignmentStatus.Finished){
            return
        }
        if (task.taskType != AssignmentTaskType.ComponentActioned) {
            return
        }
        val status = task.status
        task.status = AssignmentStatus.Finished
        assignment.updateTask(task)
        val payload = AssignmentPayload(
                assignmentId = assignment.id,
                assignment = assignment
        )
        Petram.api.updateAssignment(payload).observe(activity as LifecycleOwner, { response ->
            if (response.assignment != null) {
                // As in pageViewCheck, the locally finished task drives the praise message.
                updateAssignment(response.assignment, task, activity)
                return@observe
            }

            // Restored on failure; the active pair stays so another action on the component can
            // retry.
            task.status = status
            if (response.error != null) {
                IconSnackBar.error(
                        activity.applicationContext, "Task Failed, ${response.error.detail}",
                        activity.resources, activity.findViewById(R.id.main_layout)
                ).show()
            } else {
                IconSnackBar.error(
                        activity.applicationContext, "Task Failed, please try again.",
                        activity.resources, activity.findViewById(R.id.main_layout)
                ).show()
            }

        })
    }
}
