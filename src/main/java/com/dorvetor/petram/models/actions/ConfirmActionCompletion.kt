package com.dorvetor.petram.models.actions

import java.net.URL

/**
 * What the server says once a confirm action is done: whether to show the completion screen, its
 * message and an optional image replacing the check icon.
 */
class ConfirmActionCompletion(val showConfirmScreen: Boolean, val confirmMessage: String?, val confirmImageUrl: URL?) {
    fun message(): String = confirmMessage ?: "Thank you!"
}
