package com.dorvetor.petram

import android.content.Context

/**
 * Completed actions, kept through Persistence, where Action.visible reads them back.
 */
class Actions {
    /**
     * Replaces the stored set with the ids the server reports as completed.
     */
    fun setCompleted(context: Context, completed: MutableSet<String>) {
        Petram.storage.saveCompletedActions(context, completed)
    }

    fun complete(context: Context, actionId: String) {
        Petram.storage.addCompletedAction(context, actionId)
    }
}
