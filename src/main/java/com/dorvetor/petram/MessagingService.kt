/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is kept on Petram and
 * persisted through Petram.storage. Each push that Message.new turns into a Message is handed as
 * JSON to a WorkManager job. It is also shown as a notification whose tap opens SplashActivity
 * carrying the message ID.
 */
package com.dorvetor.petram

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.dorvetor.petram.activities.SplashActivity
import com.dorvetor.petram.models.Message

class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token);

        Petram.messagingToken = token

        Petram.storage.saveMessagingToken(this, token)
    }

    override fun onMessageReceived(data: RemoteMessage) {
        super.onMessageReceived(data)

        // When Message.new gives null the push is neither saved nor shown.
        val message = Message.new(data) ?: return

        saveMessage(message)
        showNotification(message)

        Log.d("Petram", "Received message to onMessageReceived, ${message.title}")
    }

    private fun saveMessage(message: Message) {
        Log.d("Petram", "save emessage, ${applicationContext.packageName}")
        val json = Gson().toJson(message)
        // The message reaches MessagingWorker as a JSON string in the work's input Data, which
        // holds only simple values such as strings.
        val data = Data.Builder().putString("message", json).build()
        val work = OneTimeWorkRequest.Builder(MessagingWorker::class.java).setInputData(data).build()
        val manager = WorkManager.getInstance()

        manager.beginWith(work).enqueue()
    }

    private fun showNotification(message: Message) {
        Log.d("Petram", "Showing notification")
        val packageName = applicationContext?.packageManager?.getNameForUid(Binder.getCallingUid())
        // getIdentifier returns 0 when the resolved package has no drawable named ic_action_bell;
        // the !! throws only if resources is null.
        val iconID: Int = resources?.getIdentifier("ic_action_bell", "drawable", packageName)!!

        // On Android 8 and later the "messaging" channel must already exist for the notification
        // to appear.
        val builder = NotificationCompat.Builder(this, "messaging")
                .setSmallIcon(iconID)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        handleDeepLink(builder, message)

        // notificationId is a unique int for each notification that you must define
        with(NotificationManagerCompat.from(this)) {
            // A later message with the same id() replaces this notification instead of adding one.
            notify(message.id(), builder.build())
        }
    }

    private fun handleDeepLink(builder: NotificationCompat.Builder, message: Message) {
        val intent = Intent(this, SplashActivity::class.java).apply {
            // Starts SplashActivity in a fresh task, clearing any activities already in it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("message_id", message.messageID)
        }
        // Each message has its own request code, so each notification keeps its own message_id.
        val pendingIntent = PendingIntent.getActivity(this, message.id(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
    }
}
