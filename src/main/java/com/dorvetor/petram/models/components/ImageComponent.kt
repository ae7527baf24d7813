/*
 * Image page component: a required Asset plus an optional LinkComponent; Gson builds it for type
 * "Image".
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

class ImageComponent(id: String, name: String, type: String, val asset: Asset, val link: LinkComponent?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Image
    }
}
