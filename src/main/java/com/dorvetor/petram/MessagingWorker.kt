package com.dorvetor.petram

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.dorvetor.petram.models.Message

/**
 * Stores the push message MessagingService hands over as JSON under "message"; MessagingService
 * shows its notification itself.
 */
class MessagingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val json = inputData.getString("message") ?: return Result.failure()
        val message = Gson().fromJson(json, Message::class.java)
        Petram.messaging.saveMessage(applicationContext, message)
        return Result.success()
    }
}
