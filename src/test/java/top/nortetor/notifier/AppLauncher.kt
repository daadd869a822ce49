package top.nortetor.notifier

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as its Android host: it opens MainActivity as the launcher
 * does and connects the listener as Android does once notification access is granted. Since no
 * one can touch this screen, the host types, taps and delivers notifications as -Dsteps lists
 * them; then it runs the main looper, saves a screenshot and prints the screen's texts. Surefire
 * runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the screenshot holds every section.
@Config(qualifiers = "w400dp-h2000dp")
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = Robolectric.buildService(PayNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        val screen = activity.window.decorView
        // "hint=text" types into a field, "notify=package:text" posts a notification, and any other
        // step taps the button or picks the list entry of that name.
        for (step in System.getProperty("steps", "").split("|").filter { it.isNotBlank() }) {
            val (name, value) = step.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                name == "notify" -> {
                    val (pkg, text) = value!!.split(":", limit = 2)
                    val notification = Notification.Builder(activity, "c").setContentText(text).build()
                    listener.onNotificationPosted(
                        StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()),
                    )
                }
                value != null -> views(screen).filterIsInstance<EditText>().first { it.hint == name }.setText(value)
                else -> {
                    views(screen).filterIsInstance<Button>().firstOrNull { it.text == name }?.performClick()
                    for (list in views(screen).filterIsInstance<Spinner>()) {
                        (0 until list.count).firstOrNull { list.getItemAtPosition(it) == name }?.let(list::setSelection)
                    }
                }
            }
            runLooper(1_000)
        }
        runLooper(System.getProperty("seconds", "2").toLong() * 1_000)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        views(screen).filterIsInstance<TextView>().forEach { println(it.text.ifEmpty { it.hint ?: "" }) }
    }

    /** Runs the main looper with its clock in step with real time, while the gateway answers. */
    private fun runLooper(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
