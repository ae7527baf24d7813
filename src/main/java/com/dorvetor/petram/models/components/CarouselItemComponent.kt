package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Asset
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

/**
 * One slide of a carousel: an image with an optional caption and link.
 */
class CarouselItemComponent(id: String, name: String, type: String, val title: String?, val asset: Asset, val link: LinkComponent?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.CarouselItem
    }
}
