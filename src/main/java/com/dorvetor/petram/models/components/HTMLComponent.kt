/*
 * Page component carrying a raw HTML string; Gson builds it for JSON type "HTML".
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

class HTMLComponent(id: String, name: String, type: String, val html: String) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.HTML
    }
}
