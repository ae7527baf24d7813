package com.dorvetor.petram.models.actions

/**
 * How often the user is asked to perform the action again.
 */
enum class ActionRecurrence {
    Once,
    Daily,
    Weekly,
    Monthly
}
