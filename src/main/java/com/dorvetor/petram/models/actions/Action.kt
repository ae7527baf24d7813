/*
 * Models an action a user can take: it decides whether the action is still shown, runs
 * precondition checks that report failures in a snackbar, and hands execution to a confirm or
 * dynamic-tag handler chosen by the action type string. Visibility reads completion state from
 * Petram.storage, and preconditions read Petram's messaging token and user.
 */
package com.dorvetor.petram.models.actions

import android.app.Activity
import android.content.Context
import android.view.View
import com.dorvetor.petram.Petram
import com.dorvetor.petram.ui.misc.IconSnackBar
import java.util.Date

open class Action(
        val id: String,
        val actionType: String,
        val state: ActionState,
        val recurrence: ActionRecurrence,
        val dueDate: Date?,
        val hideAfterCompletion: Boolean,
        val hideAfterDueDate: Boolean,
        val preconditions: Array<ActionPrecondition>,
        @Transient var onActionPerformed: () -> Unit,

        val confirm: ConfirmAction?,
        val dynamicTag: DynamicTagAction?
) {
    open fun perform(context: Context, activity: Activity, view: View) {
        // Dispatch matches exact strings; any other type, or a missing handler for the matched
        // type, does nothing.
        if (actionType == "Confirm") {
            confirm?.perform(this, context, activity, view)
        } else if (actionType == "DynamicTag") {
            dynamicTag?.perform(this, context, activity, view)
        }
    }

    fun visible(context: Context): Boolean {
        val completedAction = Petram.storage.completedAction(context, this.id)
        // A null dueDate never counts as past.
        val pastTime = dueDate?.before(Date()) ?: false

        // For example, a completed action with hideAfterCompletion true is hidden whatever its due
        // date.
        return !(completedAction && hideAfterCompletion) && !(pastTime && hideAfterDueDate)
    }

    internal fun preconditionsSatisfied(context: Context, activity: Activity, view: View): Boolean {
        for (p in this.preconditions) {
            // Preconditions with a null type are skipped.
            when (p.preconditionType ?: continue) {
                ActionPreconditionType.PushEnabled -> {
                    if (Petram.messagingToken == null) {
                        IconSnackBar.error(context, "This action requires you to enabled push notifications. Tap here to open settings.", activity.resources, view)
                                .setAction("Open Settings") {
                                    Petram.router.openPushSettings(activity)
                                }.show()

                        // Returns at the first failure, so at most one snackbar appears per check.
                        return false
                    }
                }
                ActionPreconditionType.LoggedIn -> {
                    if (Petram.user == null) {
                        IconSnackBar.error(context, "Please login or create an account to complete this action.", activity.resources, view).show()
                        return false
                    }
                }
                else -> {}
            }
        }

        // An empty preconditions array passes.
        return true
    }
}
