/*
 * The kind of snackbar a SnackMessage asks for: success, info or error.
 */
package com.dorvetor.petram

enum class SnackMessageType {
    Success, Info, Error
}
