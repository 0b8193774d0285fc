/*
 * Helpers shared by the app's Robolectric tests. Robolectric runs the main looper only when asked,
 * so idle and waitUntil are how posted UI work and results from other threads reach the views.
 * Activities are built the way Android would start them, and views are driven by id.
 */
package ru.syrevex.vpn

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import placeholder.PlaceholderServers
import java.io.File
import java.nio.file.Files

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Runs the tasks already due on the main looper; tasks posted with a delay stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that other threads finish. */
fun waitUntil(condition: () -> Boolean) {
    // Fails with "timed out" after 10 seconds; each 20 ms sleep gives other threads time before
    // the looper runs again.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

fun sampleConfig(vkLinks: String = "") = TunnelConfig(3, "Sample App", "vpn.example:443", "secret", vkLinks, "10.8.0.2", true)

fun openMain(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Builds the activity that `from` has just started, from the intent it started it with. */
fun <T : Activity> startedFrom(from: Activity, cls: Class<T>): T {
    // Consumes the next started intent and fails if it names another activity.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * The latest dialog must be an AppCompat AlertDialog; idle runs what its positive button posts.
 */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

fun setClipboard(text: String) =
    (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", text))

fun clipboardText(): String =
    (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

/** Installs the placeholder servers' stand-in, answering from a new folder holding these files. */
fun serveFiles(vararg files: Pair<String, String>): File {
    // Makes a new folder on every call, so files served before are gone; requests read the
    // property each time.
    val dir = Files.createTempDirectory("servers").toFile()
    files.forEach { (name, body) -> File(dir, name).writeText(body) }
    System.setProperty(PlaceholderServers.DIR_PROPERTY, dir.path)
    // install acts only once per JVM, so later calls just move the folder.
    PlaceholderServers.install()
    return dir
}
