package ru.syrevex.vpn

import android.webkit.WebView
import golib.Golib
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, LoadedWebViews::class])
class CaptchaTest {
    private lateinit var main: MainActivity
    private var service: ServiceController<RedirectVpnService>? = null

    @Before
    fun reset() {
        RedirectVpnService.currentState = 0
        ShadowVpnService.setPrepareResult(null)
        LoadedWebViews.views.clear()
    }

    @After
    fun stop() {
        service?.destroy()
        CaptchaWebViewManager.timeoutMs = 120_000
    }

    /** Connects from the main screen with VK links and no VK login, and waits for the page to load. */
    private fun finishedPage(): WebView {
        ConfigManager.save(app, sampleConfig("https://vk.com/call/1"))
        main = openMain()
        main.click(R.id.btnPower)
        service = Robolectric.buildService(RedirectVpnService::class.java, shadowOf(main.application).nextStartedService).create().startCommand(0, 1)
        waitUntil { LoadedWebViews.views.isNotEmpty() }
        val web = LoadedWebViews.views.last()
        assertEquals("https://vk.com/call/1", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://vk.com/call/1")
        idle()
        assertEquals(CaptchaWebViewManager.TOKEN_SCRIPT, shadowOf(web).lastEvaluatedJavascript)
        return web
    }

    private fun WebView.answer(json: String) {
        shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(json)
        idle()
    }

    private fun assertConnectedAndReleased(web: WebView) {
        waitUntil { main.text(R.id.tvStatus) == "Подключено" }
        assertTrue(Golib.getLogs().contains("captcha: solved"))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test
    fun tokenFromTheFirstScript() {
        val web = finishedPage()
        web.answer("\"token\"")
        assertConnectedAndReleased(web)
    }

    @Test
    fun tokenFromTheFollowUpScript() {
        val web = finishedPage()
        web.answer("null")
        assertEquals(CaptchaWebViewManager.FOLLOW_UP_SCRIPT, shadowOf(web).lastEvaluatedJavascript)
        web.answer("\"token\"")
        assertConnectedAndReleased(web)
    }

    @Test
    fun tokenFromTheUserOnCaptchaActivity() {
        val web = finishedPage()
        web.answer("\"\"")
        web.answer("null")
        val intent = shadowOf(main.application).nextStartedActivity
        val screen = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
        val page = LoadedWebViews.views.last()
        assertEquals("https://vk.com/call/1", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.onPageFinished(page, "https://vk.com/call/1")
        page.answer("\"token\"")
        assertTrue(screen.isFinishing)
        assertConnectedAndReleased(web)
    }

    @Test
    fun noTokenInTimeDisconnects() {
        CaptchaWebViewManager.timeoutMs = 200
        val web = finishedPage()
        waitUntil { main.text(R.id.tvQuote) == "Капча не решена" }
        assertEquals("Отключено", main.text(R.id.tvStatus))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
