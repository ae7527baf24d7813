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
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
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

    /** Observers on the app process's lifecycle: one that a screen leaves there keeps that screen alive. */
    val processObservers get() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount

    /** Permissions the app asked for: granted, as a user would. */
    val permissions = mutableListOf<String>()
    private val asked = mutableSetOf<Any>()

    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        // First, as re-attaching the process lifecycle below stops its observers: the last test's analytics would be sent.
        resetSession()
        // ProcessLifecycleOwner keeps the last test's activity counts in statics: a new process starts with none.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
            androidx.lifecycle.ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(androidx.lifecycle.ProcessLifecycleOwner.get(), value)
        }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(accelerometer)
        // Each test has a new application, but WorkManager keeps its last one in statics.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The app runs in its default process (Robolectric's ApplicationInfo names none), so work runs at once.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setDefaultProcessName(android.app.Application.getProcessName()).build())
        // Retrofit tells a device by its VM's name, and then answers on the main thread, as the app expects.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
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
        Petram.analytics.events.clear()
        Petram.analytics.loaded = false
        Petram.assignments.setAssignments(emptyList())
        Petram.assignments.clear()
        // No snackbar shows in a new process (the material library keeps the one showing in a static).
        Class.forName("com.google.android.material.snackbar.SnackbarManager").let { type ->
            val manager = type.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
            listOf("currentSnackbar", "nextSnackbar").forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(manager, null) }
        }
        // The inbox a new process reads from storage on first use.
        com.dorvetor.petram.Messaging::class.java.getDeclaredField("stored").apply { isAccessible = true }.set(Petram.messaging, null)
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the app as the launcher does, from the activity the manifest declares. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity? {
        start(intent)
        settle()
        return top
    }

    /** True while the app's HTTP client runs a call: OkHttp names its thread after the URL meanwhile. */
    private val requesting get() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }

    /** Runs the main looper as time passes, follows the activities the app starts and finishes, until quiet. */
    fun settle(quietMillis: Long = 300, timeoutMillis: Long = 15000) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        var quietSteps = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A frame is drawn: views advance their scroll animations (a drawer sliding open or shut).
            top?.window?.decorView?.let { views(it) }?.forEach { it.computeScroll() }
            val busy = follow() || server.busy || requesting || !shadowOf(Looper.getMainLooper()).isIdle
            if (busy) { quietSince = System.currentTimeMillis(); quietSteps = 0 }
            // Quiet in the app's time as well as the machine's: in a cold JVM one slow step outlasts the wait.
            else if (++quietSteps * 50 >= quietMillis && System.currentTimeMillis() - quietSince > quietMillis) return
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
            end(finished)
            if (wasTop) stack.lastOrNull()?.restart()?.resume()
            changed = true
        }
        return changed
    }

    /** Pauses and stops an activity from the state it is in: one already paused or stopped is not paused or stopped again. */
    private fun leave(controller: ActivityController<out Activity>) {
        val state = (controller.get() as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState
        if (state == null || state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) controller.pause()
        if (state == null || state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) controller.stop()
    }

    private fun end(controller: ActivityController<out Activity>) {
        if (controller.get().isDestroyed) return
        leave(controller)
        controller.destroy()
    }

    private fun start(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            outside.add(intent)
            return
        }
        stack.lastOrNull()?.let { if (!it.get().isFinishing) leave(it) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, Intent(intent).setClassName(app, info.name)).setup())
    }

    /** The dialog in front, if one shows. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The views in front: the dialog's if one shows, else the top activity's. */
    val front: View? get() = dialog?.window?.decorView ?: top?.window?.decorView

    /** The shown views, those in front first: a child drawn over an earlier sibling (an open drawer over the page) comes before it. */
    fun views(root: View? = front): List<View> {
        if (root == null || !root.isShown) return emptyList()
        val children = (root as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) } } ?: emptyList()
        val bounds = children.map { Rect().also(it::getHitRect) }
        val (over, under) = children.indices.partition { i -> (0 until i).any { Rect.intersects(bounds[it], bounds[i]) } }
        return listOf(root) + (over.reversed() + under).flatMap { views(children[it]) }
    }

    // Only resource ids (with a package byte) have names; others (set in code) have none.
    fun idName(view: View): String? =
        if (view.id >= 0x01000000) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The first shown view whose text or id name is [target]. */
    fun find(target: String): View? = views().firstOrNull { view ->
        idName(view) == target || ((view as? TextView)?.text?.toString()?.equals(target, ignoreCase = true) ?: false)
    }

    /** Scrolls the lists in front, row by row, until [target] (a text or an id name) shows; true if it does. */
    fun scrollTo(target: String): Boolean {
        views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().forEach { list ->
            for (row in 0 until (list.adapter?.itemCount ?: 0)) {
                if (find(target) != null) return true
                list.scrollToPosition(row)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
        }
        return find(target) != null
    }

    /** True if [view] reads touches itself, with a touch listener (a card's face), rather than clicks. */
    private fun readsTouches(view: View): Boolean {
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view) ?: return false
        return info.javaClass.getDeclaredField("mOnTouchListener").apply { isAccessible = true }.get(info) != null
    }

    /** Taps [target] (a text or an id name), or the nearest tappable view holding it; a view that reads touches is touched. */
    fun tap(target: String): Boolean {
        val found = find(target) ?: return false
        if (!found.isClickable && readsTouches(found)) return press(target)
        var view: View? = found
        while (view != null && !view.isClickable) view = view.parent as? View
        // As on a device: a disabled view takes the touch and does nothing, and a touch that gives
        // focus to a field that takes it in touch mode is not also a click.
        if (view != null && view.isEnabled) {
            val focusTaken = view.isFocusableInTouchMode && !view.isFocused && view.requestFocus()
            // A switch toggles with no listener called: what was tapped is there, whatever performClick says.
            if (!focusTaken) view.performClick()
        }
        settle()
        return view != null
    }

    /** Taps the toolbar's navigation button (the drawer toggle or the back arrow). */
    fun tapNavigation(): Boolean {
        val toolbar = views().filterIsInstance<androidx.appcompat.widget.Toolbar>().firstOrNull() ?: return false
        val button = views(toolbar).firstOrNull { it is android.widget.ImageButton && it.drawable === toolbar.navigationIcon }
        val tapped = button?.performClick() ?: false
        settle()
        return tapped
    }

    fun type(id: String, text: String): Boolean {
        val field = views().firstOrNull { idName(it) == id } as? EditText ?: return false
        // Typing clears the field's error, as the keyboard's input does on a device.
        field.error = null
        field.setText(text)
        settle()
        return true
    }

    fun back() {
        dialog?.let { it.onBackPressed() } ?: top?.onBackPressed()
        settle()
    }

    fun swipeLeft(target: String) = swipe(target, left = true)

    /** Swipes [target] with a finger, down, moves, up: the view itself if it reads touches, else the list row holding it. */
    fun swipe(target: String, left: Boolean): Boolean {
        val row = find(target) ?: return false
        if (readsTouches(row)) return press(target, row.rootView.width * if (left) -0.8f else 0.8f)
        var list: View? = row
        while (list != null && list !is androidx.recyclerview.widget.RecyclerView) list = list.parent as? View
        list ?: return false
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val y = (at[1] - origin[1] + row.height / 2).toFloat()
        val edge = list.width * 0.9f
        return if (left) finger(list, edge, y, -edge) else finger(list, 0f, y, edge)
    }

    /** Touches [target] with a finger: down and up at once (a tap for a view that reads touches, not clicks), or moved [dx] to a side (a swipe). */
    fun press(target: String, dx: Float = 0f): Boolean {
        val view = find(target) ?: return false
        return finger(view, view.width / 2f, view.height / 2f, dx)
    }

    /** A finger on [view] at ([x], [y]) in its own coordinates: down, moved [dx] across in ten steps unless 0, up. */
    private fun finger(view: View, x: Float, y: Float, dx: Float): Boolean {
        val down = android.os.SystemClock.uptimeMillis()
        val steps = if (dx == 0f) 0 else 10
        fun send(action: Int, at: Float, time: Long) =
            android.view.MotionEvent.obtain(down, down + time, action, at, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        send(android.view.MotionEvent.ACTION_DOWN, x, 0)
        (1..steps).forEach { send(android.view.MotionEvent.ACTION_MOVE, x + it * dx / steps, it * 16L) }
        send(android.view.MotionEvent.ACTION_UP, x + dx, 50L + steps * 16L)
        settle()
        return true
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
        stack.reversed().forEach { end(it) }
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
        stack.reversed().forEach { end(it) }
        stack.clear()
        server.stop()
    }
}
