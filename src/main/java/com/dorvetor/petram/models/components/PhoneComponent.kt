/*
 * Phone page component: perform opens the dialer when a number exists and always tracks a
 * componentActioned event; Gson builds it for type "Phone".
 */
package com.dorvetor.petram.models.components

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Attribution
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Glyph
import com.dorvetor.petram.ui.misc.Dialer

class PhoneComponent(id: String, name: String, type: String, val title: String?, val phoneNumber: String?, val showDetail: Boolean, val backgroundColor: String?, val textColor: String?, val glyph: Glyph?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Phone
    }

    /**
     * Opens the dialer with the number, then tracks the tap, credited to component when given. A
     * missing number dials nothing but is still tracked.
     */
    fun perform(context: Context, activity: Activity, view: View, attribution: Attribution?, component: Component? = null) {
        // This is set before tracking so the event carries CALL_PHONE; a null attribution leaves
        // nothing to set.
        attribution?.subType = "CALL_PHONE"
        // The safe cast yields null when the activity is not a FragmentActivity, and Dialer then
        // receives null in that slot.
        phoneNumber?.let { Dialer(it, context, activity as? FragmentActivity).dial() }
        Petram.analytics.track(AnalyticEvent.componentActioned(context, component ?: this, attribution))
    }
}
