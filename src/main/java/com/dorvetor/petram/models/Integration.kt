package com.dorvetor.petram.models

/**
 * A third-party service the embedding app registers; it is signed out with the user.
 */
interface Integration {
    val id: String
    fun logout()
}
