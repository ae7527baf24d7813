package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

/**
 * Groups components under a title that can collapse them. A null titleSize shows as Medium.
 */
class SectionComponent(id: String, name: String, type: String, val title: String?, val components: List<Component?>, val initialState: SectionState, val hideTitle: Boolean, val collapsible: Boolean, val titleColor: String?, val titleSize: SectionTitleSize?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Section
    }
}
