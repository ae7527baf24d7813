package com.dorvetor.petram.models

/**
 * Crash and log reporting, handed in by the app that embeds this code.
 */
interface Diagnostics {
    fun log(message: String)
    fun setCustomKey(key: String, value: String)
    fun setCustomKey(key: String, value: Boolean)
}
