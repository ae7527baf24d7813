/*
 * Contact page component: title and notes, an optional phone, website and e-mail each with its own
 * color string, and background and text colors; built for type "Contact".
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

class ContactComponent(id: String, name: String, type: String, val title: String?, val notes: String?, val phoneNumber: String?, val website: String?, val emailAddress: String?, val colorPhoneNumber: String?, val colorWebsite: String?, val colorEmail: String?, val backgroundColor: String?, val textColor: String?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Contact
    }
}
