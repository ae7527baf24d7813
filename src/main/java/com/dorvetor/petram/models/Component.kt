package com.dorvetor.petram.models

/**
 * Base of every page component. Gson picks the subclass from the JSON "type" (networking/Application.kt).
 */
abstract class Component(val id: String, val name: String, val type: String) {
    /**
     * Set while a titled section builds its children.
     */
    var insideSection = false

    abstract fun componentType(): ComponentType
}
