package com.dorvetor.petram.models.actions

import android.app.Activity
import android.content.Context
import android.view.View
import com.dorvetor.petram.Petram

/**
 * Asks the user to choose the communication topics an action names. description is markdown shown
 * above the topics.
 */
class DynamicTagAction(val title: String, val description: String?, val saveButtonText: String?) {
    fun perform(action: Action, context: Context, activity: Activity, view: View) {
        if (!action.preconditionsSatisfied(context, activity, view)) {
            return
        }
        Petram.router.dynamicTag(activity, action)
    }
}
