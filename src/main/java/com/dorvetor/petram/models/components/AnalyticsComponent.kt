package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

/**
 * A figure to show: its title, its value and a caption under it.
 */
class AnalyticsComponent(id: String, name: String, type: String, val title: String?, val value: String?, val caption: String?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Analytics
    }

    companion object {
        fun testComponent(): AnalyticsComponent {
            return AnalyticsComponent("test-analytics", "Test Analytics", "Analytics", "Test Analytics", "42", "Shown for the AnalyticsComponent test markdown")
        }
    }
}
