package com.dorvetor.petram.models.actions

/**
 * preconditionType is null when the server sends a type this app does not know.
 */
class ActionPrecondition(val preconditionType: ActionPreconditionType?)
