package ru.syrevex.vpn

import android.widget.EditText
import android.widget.TextView
import golib.Callback
import golib.Golib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {
    private lateinit var controller: ActivityController<LogsActivity>
    private val logs get() = controller.get().findViewById<TextView>(R.id.tvLogs).text.toString()

    @Before
    fun openFromSettings() {
        Golib.clearLogs()
        Golib.setVKCookie("remixsid=1")
        val main = openMain()
        main.click(R.id.btnSettingsIcon)
        val settings = startedFrom(main, SettingsActivity::class.java)
        settings.findViewById<TextView>(R.id.btnLogs).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        controller = Robolectric.buildActivity(LogsActivity::class.java, intent).setup()
        idle()
    }

    private fun tick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

    @Test
    fun showsAndFollowsTheLogWhileResumed() {
        assertEquals("vk: cookie set\n", logs)
        Golib.setVKCookie("")
        tick()
        assertEquals("vk: cookie set\nvk: cookie cleared\n", logs)
        controller.pause()
        Golib.setVKCookie("remixsid=2")
        tick()
        assertEquals("vk: cookie set\nvk: cookie cleared\n", logs)
    }

    @Test
    fun searchKeepsMatchingLinesIgnoringCase() {
        Golib.setVKCookie("")
        tick()
        val search = controller.get().findViewById<EditText>(R.id.etSearchLogs)
        search.setText("CLEARED")
        assertEquals("vk: cookie cleared", logs)
        search.setText("")
        assertEquals("vk: cookie set\nvk: cookie cleared\n", logs)
        // A line that the library ends with \r\n is matched without its \r.
        Golib.newClient("""{"server":"a\r\nb","password":"p","client_ip":"10.8.0.2"}""", object : Callback {
            override fun onState(state: Long, message: String?) {}
            override fun solveCaptcha(url: String?) = ""
        })
        tick()
        search.setText("created for")
        assertEquals("client: created for a", logs)
    }

    @Test
    fun clearAndCopy() {
        controller.get().findViewById<TextView>(R.id.btnCopyLogs).performClick()
        assertEquals("vk: cookie set\n", clipboardText())
        assertEquals("Скопировано", toast())
        controller.get().findViewById<TextView>(R.id.btnClearLogs).performClick()
        assertEquals("", logs)
        assertEquals("", Golib.getLogs())
    }

    @Test
    fun upArrowCloses() {
        assertTrue(controller.get().onSupportNavigateUp())
        assertTrue(controller.get().isFinishing)
    }
}
