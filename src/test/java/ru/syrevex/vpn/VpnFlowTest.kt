/*
 * Tests the VPN path from MainActivity and the quick-settings tile through RedirectVpnService to
 * the status on screen, with ShadowVpnBuilder recording the interface the service builds.
 * Robolectric does not run started services, so runStartedService delivers each intent the app
 * starts to one service per test. State broadcasts from send drive the screen directly, and later
 * moves the main looper's clock so delayed status changes can be seen.
 */
package ru.syrevex.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTiles::class])
class VpnFlowTest {
    /**
     * Reused by every runStartedService so that a stop reaches the running instance; destroyed
     * after each test.
     */
    private var service: ServiceController<RedirectVpnService>? = null

    @Before
    fun reset() {
        // currentState is static and outlives a test, so it is set back to 0 first, and the
        // builder's shared records are reset too.
        RedirectVpnService.currentState = 0
        ShadowVpnBuilder.establishes = true
        ShadowVpnBuilder.calls.clear()
        ShadowVpnService.setPrepareResult(null) // VPN permitted
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun MainActivity.status() = text(R.id.tvStatus)
    private fun MainActivity.quote() = text(R.id.tvQuote)
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Hands the intent last started to the service, the way Android would. */
    private fun runStartedService() {
        val intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(RedirectVpnService::class.java.name, intent.component?.className)
        service = (service ?: Robolectric.buildService(RedirectVpnService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }

    private fun send(state: Int, message: String = "") =
        app.sendBroadcast(Intent(RedirectVpnService.ACTION_STATE).setPackage(app.packageName).putExtra("state", state).putExtra("message", message))

    @Test
    fun powerConnectsAndDisconnects() {
        val main = openMain()
        // With no saved key, the button only shows a toast and starts no service.
        main.click(R.id.btnPower)
        assertEquals("Сначала добавьте ключ", toast())
        assertNull(shadowOf(main.application).nextStartedService)

        ConfigManager.save(app, sampleConfig())
        main.click(R.id.btnPower)
        runStartedService()
        idle()
        assertEquals(listOf("address 10.8.0.2/32", "route 0.0.0.0/0", "dns 1.1.1.1"), ShadowVpnBuilder.calls.take(3))
        waitUntil { main.status() == "Подключено" }

        // The second press starts the service again, this time to stop; the clock is moved 1000 ms
        // before the status is awaited.
        main.click(R.id.btnPower)
        runStartedService()
        later(1000)
        waitUntil { main.status() == "Отключено" }
    }

    @Test
    fun consentDecidesTheStart() {
        ConfigManager.save(app, sampleConfig())
        // A non-null prepare result means the user must consent, so the button starts that intent
        // first; declining starts no service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val main = openMain()
        main.click(R.id.btnPower)
        val consent = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(main.application).nextStartedService)
        main.click(R.id.btnPower)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        runStartedService()
    }

    @Test
    fun stateRulesOnScreen() {
        val main = openMain()
        send(5); idle()
        send(1); idle()
        assertEquals("Подключено", main.status())
        // A 0 is not shown at once: a 5 arriving 900 ms later keeps the status connected.
        send(0); later(900)
        send(5); later(200)
        assertEquals("Подключено", main.status())
        // A 0 alone takes effect 1000 ms after it arrives: still connected at 900 ms, disconnected
        // at 1000.
        send(0, "Сервер недоступен"); later(900)
        assertEquals("Подключено", main.status())
        later(100)
        assertEquals("Отключено", main.status())
        send(0, "Сервер недоступен"); idle()
        assertEquals("Сервер недоступен", main.quote())
    }

    @Test
    fun serviceErrorsEndInStateZeroWithTheMessage() {
        val main = openMain()
        // Started with no saved config, the service reports its error as the message.
        main.startService(Intent(main, RedirectVpnService::class.java))
        runStartedService()
        idle()
        assertEquals("Нет конфигурации", main.quote())

        ConfigManager.save(app, sampleConfig())
        ShadowVpnBuilder.establishes = false
        main.startService(Intent(main, RedirectVpnService::class.java))
        runStartedService()
        idle()
        assertEquals("Не удалось создать VPN-интерфейс", main.quote())

        ShadowVpnBuilder.establishes = true
        // With an empty password, the message matches the exception Golib.newClient throws, and
        // the status stays off.
        ConfigManager.save(app, sampleConfig().copy(password = ""))
        main.startService(Intent(main, RedirectVpnService::class.java))
        runStartedService()
        idle()
        assertEquals("config: missing password", main.quote())
        assertEquals("Отключено", main.status())
    }

    @Test
    fun keysOnTheVpnTab() {
        val key = ConfigManager.toDeeplink(sampleConfig())
        // A deeplink opening MainActivity as a VIEW intent is stored only after the dialog is
        // confirmed.
        val main = openMain(Intent(Intent.ACTION_VIEW, Uri.parse(key)))
        confirmDialog()
        assertEquals(sampleConfig(), ConfigManager.load(app))

        main.click(R.id.btnVpnClearConfig)
        assertNull(ConfigManager.load(app))
        main.type(R.id.etKey, "nonsense")
        main.click(R.id.btnApplyKey)
        assertEquals("Не удалось распознать ключ", toast())
        main.type(R.id.etKey, key.removePrefix("red1rect://"))
        main.click(R.id.btnApplyKey)
        assertEquals(sampleConfig(), ConfigManager.load(app))
        assertTrue(main.shown(R.id.layoutSuccess))
        later(2000)
        assertFalse(main.shown(R.id.layoutSuccess))

        main.click(R.id.btnCopyKey)
        assertEquals(sampleConfig(), ConfigManager.parseDeeplink(clipboardText()))
    }

    @Test
    fun tabsAndSettingsIcon() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.click(R.id.tabExclusions)
        // 300 ms lets the switch finish, after which the indicator sits at the tab's left edge.
        later(300)
        assertFalse(main.shown(R.id.panelVpn))
        assertTrue(main.shown(R.id.panelExclusions))
        assertEquals(main.findViewById<View>(R.id.tabExclusions).left.toFloat(), main.findViewById<View>(R.id.navIndicator).translationX)
        main.click(R.id.tabSettings)
        later(300)
        assertTrue(main.shown(R.id.panelSettings))

        main.click(R.id.btnSettingsIcon)
        startedFrom(main, SettingsActivity::class.java)
        ConfigManager.save(app, sampleConfig()) // as the Settings screen's Save does
        // Resuming reloads the saved config into the settings fields, which is how a save on
        // SettingsActivity shows here.
        controller.pause().resume()
        assertEquals("vpn.example:443", main.text(R.id.etServer))
    }

    @Test
    fun tileConnectsAndDisconnects() {
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        val shadow = Shadow.extract<ShadowTiles>(tile)
        // With no config, the tile opens MainActivity through a PendingIntent that also collapses
        // the panel.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(shadow.collapsedTo).savedIntent.component?.className)

        ConfigManager.save(app, sampleConfig())
        tile.onClick()
        // The service start is not immediate, hence the wait for the started intent.
        waitUntil { shadowOf(tile.application).peekNextStartedService() != null }
        runStartedService()
        // Client.run reports 5 once connected, and the tile shows active after the clock moves
        // 1000 ms.
        waitUntil { RedirectVpnService.currentState == 5 }
        later(1000)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        runStartedService()
        waitUntil { RedirectVpnService.currentState == 0 }
        later(1000)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
