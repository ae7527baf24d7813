// Stand-in for the Android device around the app under Robolectric: it does what the system does
// for a running app (content providers, WorkManager, the key store, starting and finishing the
// activities the app asks for, delivering push messages and notification taps, shaking) and keeps
// the stand-in API server running. The start (Launcher) and the tests both drive the app through it.
package com.dorvetor.petram.device

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorvetor.petram.MessagingService
import com.dorvetor.petram.Petram
import com.dorvetor.petram.stubserver.StubServer
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.security.Security
import java.time.Duration
import java.util.concurrent.Executors

class Device(val host: String = System.getProperty("petram.host") ?: "http://127.0.0.1:8470/") {

    val server = StubServer(host)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    val app: Context = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()

    /** Intents the app started for other apps (browser, dialer, mail, settings...): not followed. */
    val outside = mutableListOf<Intent>()

    /** Permissions the app asked for: granted, as a user would. */
    val permissions = mutableListOf<String>()
    private val asked = mutableSetOf<Any>()

    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(accelerometer)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        // Retrofit tells a device by its VM's name, and then answers on the main thread, as the app expects.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        resetSession()
        server.start()
    }

    /** The app's process state lives in Petram's companion: a new process starts it empty. */
    private fun resetSession() {
        Petram.token = null
        Petram.user = null
        Petram.application = null
        Petram.config = null
        Petram.messagingToken = null
        Petram.authenticationProvider = null
        Petram.diagnostics = null
        Petram.integrations.clear()
        Petram.callbacks.clear()
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the app as the launcher does, from the activity the manifest declares. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity? {
        start(intent)
        settle()
        return top
    }

    /** Runs the main looper as time passes, follows the activities the app starts and finishes, until quiet. */
    fun settle(quietMillis: Long = 300, timeoutMillis: Long = 15000) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val busy = follow() || server.busy || !shadowOf(Looper.getMainLooper()).isIdle
            if (busy) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince > quietMillis) return
            Thread.sleep(10)
        }
    }

    /** Starts the intents the app asked for and drops finished activities; true if anything changed. */
    private fun follow(): Boolean {
        var changed = false
        while (true) {
            val intent = shadowOf(app as android.app.Application).nextStartedActivity ?: break
            start(intent)
            changed = true
        }
        stack.map { it.get() }.forEach { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && asked.add(request)) {
                permissions += request.requestedPermissions
                shadowOf(app as android.app.Application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
                changed = true
            }
        }
        stack.filter { it.get().isFinishing || it.get().isDestroyed }.forEach { finished ->
            val wasTop = finished === stack.last()
            stack.remove(finished)
            if (!finished.get().isDestroyed) finished.pause().stop().destroy()
            if (wasTop) stack.lastOrNull()?.restart()?.resume()
            changed = true
        }
        return changed
    }

    private fun start(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            outside.add(intent)
            return
        }
        stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, Intent(intent).setClassName(app, info.name)).setup())
    }

    /** The dialog in front, if one shows. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The views in front: the dialog's if one shows, else the top activity's. */
    val front: View? get() = dialog?.window?.decorView ?: top?.window?.decorView

    fun views(root: View? = front): List<View> {
        if (root == null || !root.isShown) return emptyList()
        val children = (root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
        return listOf(root) + (children ?: emptyList())
    }

    fun idName(view: View): String? =
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The first shown view whose text or id name is [target]. */
    fun find(target: String): View? = views().firstOrNull { view ->
        idName(view) == target || ((view as? TextView)?.text?.toString()?.equals(target, ignoreCase = true) ?: false)
    }

    /** Taps [target] (a text or an id name), or the nearest tappable view holding it. */
    fun tap(target: String): Boolean {
        var view: View? = find(target) ?: return false
        while (view != null && !view.isClickable) view = view.parent as? View
        val tapped = view?.performClick() ?: false
        settle()
        return tapped
    }

    fun type(id: String, text: String): Boolean {
        val field = views().firstOrNull { idName(it) == id } as? EditText ?: return false
        field.setText(text)
        settle()
        return true
    }

    fun back() {
        dialog?.let { it.onBackPressed() } ?: top?.onBackPressed()
        settle()
    }

    /** A push message as the push service delivers it to the app's messaging service. */
    fun push(data: Map<String, String>, messageId: String = "m" + System.nanoTime()) {
        val message = RemoteMessage.Builder("petram@push").setMessageId(messageId).setData(data).build()
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(message)
        settle()
    }

    fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun openNotification(index: Int) {
        notifications()[index].contentIntent.send()
        settle()
    }

    /** The app goes to the background (the home button) and comes back. */
    fun background() {
        stack.lastOrNull()?.pause()?.stop()
        settle()
    }

    fun foreground() {
        stack.lastOrNull()?.restart()?.resume()
        settle()
    }

    /** The app's process ends and starts again from the launcher: what it stored stays. */
    fun restart(): Activity? {
        stack.reversed().forEach { controller ->
            if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        }
        stack.clear()
        resetSession()
        return launch()
    }

    fun shake() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(30f, 30f, 30f)).setTimestamp(System.nanoTime()).build())
        settle()
    }

    fun stop() {
        stack.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        stack.clear()
        server.stop()
    }
}
