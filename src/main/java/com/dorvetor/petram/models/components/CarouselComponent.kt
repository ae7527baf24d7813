/*
 * Carousel page component holding its slides as a list; Gson builds it for JSON type "Carousel".
 */
package com.dorvetor.petram.models.components

import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType

class CarouselComponent(id: String, name: String, type: String, val items: List<CarouselItemComponent>) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Carousel
    }
}
