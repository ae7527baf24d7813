/*
 * The eight title sizes a section can be given by the server.
 */
package com.dorvetor.petram.models.components

enum class SectionTitleSize {
    Mini,
    Tiny,
    Small,
    Medium,
    Large,
    Big,
    Huge,
    Massive
}
