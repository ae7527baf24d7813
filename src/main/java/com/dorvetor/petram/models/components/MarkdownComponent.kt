package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

/**
 * With readMore, only the first readMoreLines + 2 lines show until the user asks for the rest.
 */
class MarkdownComponent(id: String, name: String, type: String, val markdown: String, val readMore: Boolean?, val readMoreLines: Int, val readMoreText: String?, val readMoreTextColor: String?) : Component(id, name, type) {
    var readMoreToggled = false

    override fun componentType(): ComponentType {
        return ComponentType.Markdown
    }
}
