/*
 * E-mail page component: a required recipient, an optional prefilled subject and body, colors, a
 * glyph and a showDetail flag; Gson builds it for type "Email".
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import com.dorvetor.petram.models.Glyph

class EmailComponent(id: String, name: String, type: String, val title: String?, val recipient: String, val subject: String?, val body: String?, val showDetail: Boolean, val backgroundColor: String?, val textColor: String?, val glyph: Glyph?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Email
    }
}
