/*
 * Models an assignment and derives completion, expiry and display text from its status, task list,
 * task minimum and end date. updateTask changes the shared task list, so later calls to completed,
 * taskDescription and isUrgentlyDue see the change. The date checks read the clock on each call,
 * so their results change over time.
 */
package com.dorvetor.petram.models

import android.text.format.DateUtils
import java.util.Calendar
import java.util.Date

data class Assignment(
    val id: String,
    val title: String,
    val description: String,
    val status: AssignmentStatus,
    val tasks: MutableList<AssignmentTask>,
    val endDate: Date,
    val minCompletedTasks: Int,
    val glyph: Glyph?
) {
    /**
     * Matches on taskId and puts the given task in place; a task whose id is not in the list is
     * ignored, not added.
     */
    fun updateTask(task: AssignmentTask) {
        val index = tasks.indexOfFirst { it.taskId == task.taskId }

        if (index == -1) { return }

        tasks[index] = task
    }

    fun completed(): Boolean {
        if (status == AssignmentStatus.Finished) {
            return true
        }

        val numCompletedTasks = tasks.filter { it.status == AssignmentStatus.Finished }.size

        // With a minimum of 2 and 5 tasks, 2 finished tasks are enough. With a minimum of 0, every
        // task must be finished, and an empty list counts as completed.
        if (minCompletedTasks > 0 && numCompletedTasks >= minCompletedTasks) {
            return true
        }

        return numCompletedTasks == tasks.size
    }

    fun expired(): Boolean = endDate.before(Date())

    fun taskDescription(): String {
        if (completed()) {
            return "All tasks completed"
        }

        val expiredTxt = if (expired()) {
            "expired"
        } else {
            "remaining"
        }

        val numCompletedTasks = tasks.filter { it.status == AssignmentStatus.Finished }.size
        var numTasksTotal = tasks.size

        // A nonzero minimum replaces the task count as the total. With a minimum of 3 and 1 task
        // finished, the text is "1 task completed, 2 tasks remaining".
        if (minCompletedTasks != 0) {
            numTasksTotal = minCompletedTasks
        }

        val taskTxt = if (numTasksTotal > 1) {
            "tasks"
        } else {
            "task"
        }

        if (numCompletedTasks == 0) {
            return "$numTasksTotal $taskTxt $expiredTxt"
        }

        val numTasksRemaining = numTasksTotal - numCompletedTasks
        val completedTaskTxt = if (numCompletedTasks > 1) {
            "tasks"
        } else {
            "task"
        }

        return "$numCompletedTasks $completedTaskTxt completed, $numTasksRemaining ${if (numTasksRemaining > 1) "tasks" else "task"} $expiredTxt"
    }

    fun dueDateDescription(): String {
        val now = Date()
        val prefix = if (endDate.before(now)) "Ended" else "Due"

        return "$prefix ${DateUtils.getRelativeTimeSpanString(endDate.time , Calendar.getInstance().timeInMillis, DateUtils.MINUTE_IN_MILLIS)}"
    }

    fun daysBetweenDates(from: Date, to: Date): Int {
        val fromCalendar = Calendar.getInstance()
        val toCalendar = Calendar.getInstance()

        fromCalendar.time = from;
        toCalendar.time = to

        val diffMillis = toCalendar.timeInMillis - fromCalendar.timeInMillis;

        // Integer division drops partial days, so 47 hours gives 1 and a negative gap is cut
        // toward zero.
        val days = diffMillis / DateUtils.DAY_IN_MILLIS;
        return days.toInt()
    }

    val isUrgentlyDue: Boolean
        get() {
            val now = Date()
            val daysLeft = daysBetweenDates(now, endDate)

            // A daysLeft of 1 or less means the gap is under two full days.
            return !completed() && !expired() && daysLeft <= 1
        }
}
