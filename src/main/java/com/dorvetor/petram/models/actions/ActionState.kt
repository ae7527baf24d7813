/*
 * Marks an action as active or inactive; no other states exist.
 */
package com.dorvetor.petram.models.actions

enum class ActionState {
    Active,
    Inactive
}
