package com.dorvetor.petram

/**
 * A message handed to the home screen (as JSON) to show in a snackbar: the text, or else the
 * string resource resID.
 */
class SnackMessage(val type: SnackMessageType, val message: String? = null, val resID: Int? = null)
