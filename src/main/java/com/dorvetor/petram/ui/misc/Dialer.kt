package com.dorvetor.petram.ui.misc

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity

/**
 * Opens the phone's dialer with the number filled in; the user places the call.
 */
class Dialer(private val phoneNumber: String, private val context: Context, private val activity: FragmentActivity?) {
    fun dial() {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
        // Without an activity the dialer starts from the context in a task of its own.
        activity?.startActivity(intent) ?: context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
