/*
 * Buffers analytic events and uploads them when flush runs on a lifecycle stop event. The first
 * flush puts events stored by an earlier failed upload ahead of the new ones. The buffer is copied
 * and emptied before the request, so events tracked meanwhile stay apart. On failure the batch
 * goes back in front and the whole buffer is saved; on success the stored copy is deleted.
 */
package com.dorvetor.petram

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorvetor.petram.models.AnalyticEvent

class Analytics: LifecycleObserver {
    var loaded = false

    var events: ArrayList<AnalyticEvent> = ArrayList()

    fun track(event: AnalyticEvent) {
        events.add(event)
    }

    private fun loadEvents(context: Context) {
        // Stored events are merged at most once per instance.
        if (loaded) return

        val events = Petram.storage.loadAnalyticEvents(context)

        this.events.addAll(0, events)
        loaded = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun flush() {
        if (this.events.isEmpty()) return

        val context = Petram.context ?: return

        loadEvents(context)

        val events = ArrayList(this.events)

        this.events.clear()

        val owner = ProcessLifecycleOwner.get()
        val data = Petram.api.ingestAnalytics(events)
        data.observe(owner) { result ->
            if (result.error != null) {
                this.events.addAll(0, events)
                // EncryptedFile won't write over the file an earlier failure left.
                Petram.storage.clearAnalyticEvents(context)
                Petram.storage.saveAnalyticEvents(context, this.events)
            } else {
                // We've successfully uploaded our events so we should delete the local cache
                Petram.storage.clearAnalyticEvents(context)
            }
        }
    }
}
