/*
 * Tests SettingsActivity, the screen that MainActivity's settings icon opens, built from the
 * intent MainActivity starts. Unlike the settings tab, it asks through AlertDialogs, which
 * confirmDialog accepts, and it ends by finishing with RESULT_OK. openSettings opens a fresh
 * MainActivity each time, so whatever a test saves first is what the screen shows.
 */
package ru.syrevex.vpn

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.TextView
import golib.Golib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun openSettings(): SettingsActivity {
        val main = openMain()
        main.click(R.id.btnSettingsIcon)
        return startedFrom(main, SettingsActivity::class.java)
    }


    @Test
    fun fieldsShowTheSavedConfig() {
        // The VK link field shows vkLinks as stored, and the password appears in etPrivateKey.
        ConfigManager.save(app, sampleConfig("https://vk.com/call/1"))
        val s = openSettings()
        assertEquals(listOf("https://vk.com/call/1", "vpn.example:443", "secret", "10.8.0.2"),
            listOf(R.id.etVkLink, R.id.etServer, R.id.etPrivateKey, R.id.etTunnelAddress).map { s.text(it) })
    }

    @Test
    fun saveNeedsServerPasswordAndClientIp() {
        val s = openSettings()
        s.type(R.id.etServer, "vpn.example:443")
        // A password of spaces counts as empty: nothing is stored and the screen stays open.
        s.type(R.id.etPrivateKey, "   ")
        s.type(R.id.etTunnelAddress, "10.8.0.2")
        s.click(R.id.btnSave)
        assertEquals("Заполните обязательные поля: Server, Password, Client IP", toast())
        assertNull(ConfigManager.load(app))
        assertFalse(s.isFinishing)

        // A real password lets Save store the config, set RESULT_OK and finish.
        s.type(R.id.etPrivateKey, "secret")
        s.click(R.id.btnSave)
        assertEquals(sampleConfig(), ConfigManager.load(app))
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        assertTrue(s.isFinishing)
    }

    @Test
    fun importFromClipboard() {
        val s = openSettings()
        // An empty clipboard and unreadable text give two different toasts.
        s.click(R.id.btnImportClipboard)
        assertEquals("Буфер обмена пуст", toast())
        setClipboard("garbage")
        s.click(R.id.btnImportClipboard)
        assertEquals("Не удалось распознать ключ из буфера", toast())

        val key = ConfigManager.toDeeplink(sampleConfig())
        for (text in listOf(key, key.removePrefix("red1rect://"))) {
            ConfigManager.clear(app)
            setClipboard(text)
            s.click(R.id.btnImportClipboard)
            confirmDialog()
            assertEquals(sampleConfig(), ConfigManager.load(app))
            assertEquals("vpn.example:443", s.text(R.id.etServer))
        }
    }

    @Test
    fun resetAsksThenClears() {
        ConfigManager.save(app, sampleConfig())
        val s = openSettings()
        // The click only asks: the config stays until the dialog's positive button is pressed.
        s.click(R.id.btnClearConfig)
        assertEquals(sampleConfig(), ConfigManager.load(app))
        confirmDialog()
        assertNull(ConfigManager.load(app))
        assertEquals("", s.text(R.id.etServer))
    }

    @Test
    fun linksOpenTheWebsiteAndTelegram() {
        val s = openSettings()
        // checkActivities(true) makes startActivity throw for an intent that nothing resolves, so
        // only the two intents registered here can start.
        shadowOf(s.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_support_bot"))
        shadowOf(s.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(s.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")), ResolveInfo())
        s.click(R.id.btnGetKeyWeb)
        assertEquals("https://site.example", shadowOf(s).nextStartedActivity.dataString)
        s.click(R.id.btnGetKeyTg)
        assertEquals(web.dataString, shadowOf(s).nextStartedActivity.dataString)
    }

    @Test
    fun vkLoginAndLogout() {
        val s = openSettings()
        assertEquals("не привязан", s.text(R.id.tvVkStatus))
        s.click(R.id.btnVkLogin)
        // The real VkLoginActivity runs: its WebView is the content's first child, and a page
        // finishing while a vk.com cookie is set makes it finish with RESULT_OK.
        val login = startedFrom(s, VkLoginActivity::class.java)
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=abc")
        val web = login.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        shadowOf(web).webViewClient.onPageFinished(web, "https://m.vk.com/feed")
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Robolectric does not pass a result between separately built activities, so it is handed
        // over here.
        shadowOf(s).receiveResult(VkLoginActivity.createIntent(s), Activity.RESULT_OK, null)
        assertEquals("привязан", s.text(R.id.tvVkStatus))
        assertTrue(Golib.getLogs().contains("vk: cookie set"))

        // With a cookie stored, the same button asks to log out, and confirming clears the cookie.
        s.click(R.id.btnVkLogin)
        confirmDialog()
        assertEquals("", ConfigManager.getVKCookie(app))
        assertEquals("не привязан", s.text(R.id.tvVkStatus))
    }

    @Test
    fun updateCheckAgainstTheServer() {
        val s = openSettings()
        assertEquals("1.0", s.text(R.id.tvAppVersion))
        val btn = s.findViewById<TextView>(R.id.btnCheckUpdate)
        serveFiles("update.json" to """{"version":"1.0","apk_url":"https://updates.example/a.apk"}""")
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("Установлена актуальная версия 1.0", toast())

        // A body that is not JSON fails like an unreachable server, and the button text returns to
        // its default.
        serveFiles("update.json" to "not json")
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("Не удалось проверить обновление. Используйте WIFI сеть", toast())
        assertEquals("Проверить обновление", btn.text)

        serveFiles("update.json" to """{"version":"2.0","apk_url":"https://updates.example/a.apk"}""")
        btn.performClick()
        waitUntil { btn.isEnabled }
        // The file is written before confirming, to show that an older file of the same name is
        // deleted when the new download starts.
        val apk = File(s.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "redbs-update.apk").apply { writeText("old") }
        confirmDialog()
        assertFalse(apk.exists())
        // The completion receiver is exported, so the system's DownloadManager broadcast can reach
        // it.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(s.application).registeredReceivers.last().flags)
        val dm = s.getSystemService(DownloadManager::class.java)
        val id = dm.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndex(DownloadManager.COLUMN_ID)) }
        // The downloaded file is not a signed APK, so on completion the app deletes it and reports
        // the failed signature check.
        apk.writeText("not an apk")
        s.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        assertFalse(apk.exists())
        assertEquals("Загруженный файл обновления не прошёл проверку подписи", toast())
    }

    @Test
    fun tabVpnAndBackReturnOk() {
        // Leaving by the VPN tab and leaving by Back both finish with RESULT_OK; each round opens
        // a new screen.
        for (leave in listOf<(SettingsActivity) -> Unit>({ it.click(R.id.tabVpn) }, { it.onBackPressed() })) {
            val s = openSettings()
            leave(s)
            assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
            assertTrue(s.isFinishing)
        }
    }
}
