/*
 * Page component with two navigation actions, inbox and assignments. Each one sets the attribution
 * subtype, routes through Petram.router, and then tracks a componentActioned analytics event.
 */
package com.dorvetor.petram.models.components

import android.app.Activity
import android.content.Context
import android.view.View
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Glyph

/**
 * Two buttons: the inbox and the user's assignments ("tasks").
 */
class InboxComponent(id: String, name: String, type: String, val title: String?, val assignmentTitle: String?, val hideWhenAllRead: Boolean, val backgroundColor: String?, val textColor: String?, val glyph: Glyph?, val assignmentGlyph: Glyph?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Inbox
    }

    /**
     * The caller passes the component to credit, and the analytics event names that component
     * rather than this one.
     */
    fun inbox(context: Context, activity: Activity, view: View, attribution: Attribution?, component: Component) {
        // This is set before tracking so that the event carries the subtype; a null attribution
        // skips it and is tracked as null.
        attribution?.subType = "NAVIGATE_INBOX"
        Petram.router.inbox(activity)
        // Tracking runs after navigation has been started, so routing happens even if tracking
        // fails.
        Petram.analytics.track(AnalyticEvent.componentActioned(context, component, attribution))
    }

    fun assignments(context: Context, activity: Activity, view: View, attribution: Attribution?, component: Component) {
        attribution?.subType = "NAVIGATE_ASSIGNMENTS"
        Petram.router.assignments(activity, true)
        Petram.analytics.track(AnalyticEvent.componentActioned(context, component, attribution))
    }
}
