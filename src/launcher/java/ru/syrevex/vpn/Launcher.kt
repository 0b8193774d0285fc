/*
 * Runs MainActivity under Robolectric with native graphics on a 400 by 800 dp screen, prints every
 * visible text and writes the rendered window to target/screenshot.png.
 * PlaceholderServers.install() runs before the activity is built, so everything the activity
 * starts during setup comes after it. The main looper is then drained so that posted work has
 * finished before any view is read. printTexts walks the view tree depth first, and the screenshot
 * is drawn from the decor view at its laid-out size.
 */
package ru.syrevex.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import placeholder.PlaceholderServers
import java.io.File

/**
 * The app's start under Robolectric (Android's host here), kept out of the test run: opens
 * MainActivity with the stand-ins installed, prints the texts on screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Launcher {
    @Test
    fun start() {
        PlaceholderServers.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs everything queued on the main looper, such as work posted during setup, so texts
        // and layout are settled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("---- Main screen ----")
        printTexts(root)
        // The width and height come from the layout pass done by setup(). If layout had not
        // happened they would be 0, and createBitmap throws on a zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown also checks ancestors, so a hidden or gone view and everything under it are
        // skipped, and only what a user could see is printed.
        if (!view.isShown) return
        // An empty TextView that has a hint prints the hint in brackets. For example, an empty
        // field with the hint Key prints [Key]. An empty one with no hint prints nothing.
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) println(view.text.ifEmpty { "[${view.hint}]" })
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
