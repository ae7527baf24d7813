/*
 * Kinds of precondition an action can require: push enabled or signed in.
 */
package com.dorvetor.petram.models.actions

enum class ActionPreconditionType {
    PushEnabled,
    LoggedIn
}
