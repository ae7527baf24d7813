package com.dorvetor.petram

/**
 * Forwards the permission results the app's activities receive to the embedding app's listener.
 */
class Permissions {
    var onResult: ((requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit)? = null

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        onResult?.invoke(requestCode, permissions, grantResults)
    }
}
