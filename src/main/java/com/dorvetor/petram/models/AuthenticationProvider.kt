/*
 * Declares a login contract: two status flags, and methods that each act on an Activity.
 */
package com.dorvetor.petram.models

import android.app.Activity

interface AuthenticationProvider {
    val loggedIn: Boolean
    val live: Boolean

    fun present(activity: Activity)
    fun challenge(activity: Activity, callback: (success: Boolean) -> Unit)
    fun validate(activity: Activity)
    fun logout(activity: Activity)
}
