/*
 * Whether a section starts with its components shown or collapsed.
 */
package com.dorvetor.petram.models.components

enum class SectionState {
    Expanded,
    Collapsed
}
