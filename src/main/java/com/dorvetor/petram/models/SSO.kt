package com.dorvetor.petram.models

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorvetor.petram.Petram

/**
 * A single sign-on provider. urls maps each key a link names to the address it opens.
 */
class SSO(val id: String, val urls: Map<String, String>) {
    fun urlForKey(key: String): String? = urls[key]

    /**
     * Asks the server for a token, then for the signed-in address of url, and opens that. The
     * callback gets null once it opens, or the error's text.
     */
    fun perform(context: Context, activity: Activity, view: View, url: String, callback: (error: String?) -> Unit) {
        val owner = ProcessLifecycleOwner.get()
        Petram.api.ssoToken(id).observe(owner) { tokenResponse ->
            val token = tokenResponse.token
            if (token == null) {
                callback(tokenResponse.error?.detail ?: "Unable to sign in, please try again.")
                return@observe
            }
            Petram.api.ssoPerform(id, url, token).observe(owner) { response ->
                val address = response.url
                if (address == null) {
                    callback(response.error?.detail ?: "Unable to sign in, please try again.")
                } else {
                    Petram.router.web(activity, address)
                    callback(null)
                }
            }
        }
    }
}
