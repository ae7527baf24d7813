// The start: stands in for a phone running the app. It launches the app under Robolectric against
// the stand-in API server and reads commands on standard input, one a line; after each it prints
// the screen in front and writes a PNG of it under target/screens/. Commands: tap <text or id>
// (scrolling the lists to it; `tap navigation` is the toolbar's drawer or up button),
// swipe <text or id> left|right, type <id> <text>, date <yyyy-mm-dd>, back, wait,
// push <key=value ...>, notifications, open-notification <n>, background, foreground, restart, shake.
// At the first launch the push service hands the app its token, as on a phone.
package com.dorvetor.petram.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.dorvetor.petram.MessagingService
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    private var shots = 0

    @Test
    fun run() {
        val device = Device()
        println("API server: ${device.server.baseURL}")
        device.launch()
        Robolectric.setupService(MessagingService::class.java).onNewToken("push-" + UUID.randomUUID())
        show(device, "launch")
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(" ", limit = 2)
            val rest = words.getOrElse(1) { "" }
            when (words[0]) {
                "" -> return@forEachLine
                "tap" -> {
                    val tapped = if (rest == "navigation") device.tapNavigation() else (device.find(rest) != null || device.scrollTo(rest)) && device.tap(rest)
                    if (!tapped) println("nothing to tap: $rest")
                }
                "swipe" -> rest.substringBeforeLast(" ").let { target ->
                    val swiped = (device.find(target) != null || device.scrollTo(target)) && device.swipe(target, rest.endsWith(" left"))
                    if (!swiped) println("nothing to swipe: $target")
                }
                "date" -> device.views().filterIsInstance<DatePicker>().firstOrNull()?.let { picker ->
                    LocalDate.parse(rest.trim()).let { picker.updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
                } ?: println("no date dialog")
                "type" -> rest.split(" ", limit = 2).let { if (!device.type(it[0], it.getOrElse(1) { "" })) println("no field: ${it[0]}") }
                "back" -> device.back()
                "wait" -> device.settle(quietMillis = 1500)
                "push" -> device.push(rest.split(" ").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") })
                "notifications" -> device.notifications().forEachIndexed { i, n ->
                    println("notification $i: ${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}")
                }
                "open-notification" -> device.openNotification(rest.trim().toInt())
                "background" -> device.background()
                "foreground" -> device.foreground()
                "restart" -> device.restart()
                "shake" -> device.shake()
                else -> println("unknown command: ${words[0]}")
            }
            show(device, line)
        }
        device.stop()
    }

    private fun show(device: Device, command: String) {
        device.outside.forEach { println("-> outside the app: ${it.action} ${it.dataString ?: ""} ${it.extras?.keySet() ?: ""}") }
        device.outside.clear()
        device.permissions.forEach { println("-> permission asked and granted: $it") }
        device.permissions.clear()
        val top = device.top
        println("== ${top?.javaClass?.simpleName}: \"${top?.title}\"  (after: $command)")
        device.dialog?.let { println("dialog in front") }
        device.views().forEach { view ->
            val id = device.idName(view)?.let { "[$it] " } ?: ""
            // A web view (a card's face) shows the text of the page it was given.
            val text = ((view as? TextView)?.text ?: (view as? WebView)?.let { (shadowOf(it).lastLoadData?.data ?: shadowOf(it).lastLoadDataWithBaseURL?.data)?.replace(Regex("(<[^>]*>|\\s)+"), " ") })?.toString()?.trim()
            val state = (view as? CompoundButton)?.let { if (it.isChecked) " on" else " off" } ?: ""
            val error = (view as? EditText)?.let { field ->
                field.error ?: generateSequence(field.parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()?.error
            }?.let { " (error: $it)" } ?: ""
            if (!text.isNullOrEmpty()) println("  $id$text$state$error")
            else if (id.isNotEmpty() && (view.isClickable || error.isNotEmpty())) println("  $id${state.trim()}$error")
        }
        top?.let { png(device, it.window.decorView.rootView) }
    }

    private fun png(device: Device, root: View) {
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        device.dialog?.window?.decorView?.rootView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/screens/%03d.png".format(shots++))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
