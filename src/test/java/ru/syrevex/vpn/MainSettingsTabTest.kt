/*
 * Drives the settings panel inside MainActivity by clicking and typing through the TestSupport
 * helpers, then checks ConfigManager, HashRepo, Golib's log, toasts and started intents.
 * Confirmations on this panel are inline layouts with confirm and cancel buttons, not dialogs. The
 * serveFiles folder is read on each request, so a test can change the placeholder servers' answers
 * between clicks, and background work is awaited with waitUntil.
 */
package ru.syrevex.vpn

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.widget.TextView
import golib.Golib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainSettingsTabTest {
    /**
     * JUnit makes a new instance per test, and building the activity on first use lets a test save
     * a config or serve files before the activity starts.
     */
    private val main by lazy { openMain().also { it.click(R.id.tabSettings) } }

    @Test
    fun saveNeedsServerPasswordAndClientIp() {
        main.type(R.id.etServer, "vpn.example:443")
        main.type(R.id.etTunnelAddress, "10.8.0.2")
        // Server and Client IP are set but Password is empty, yet the toast names all three
        // required fields, and no config is stored.
        main.click(R.id.btnSaveConfig)
        assertEquals("Заполните обязательные поля: Server, Password, Client IP", toast())
        assertNull(ConfigManager.load(app))
        // etPrivateKey holds the password; once it is filled, the stored config equals
        // sampleConfig(), including the values that no field here sets.
        main.type(R.id.etPrivateKey, "secret")
        main.click(R.id.btnSaveConfig)
        assertEquals(sampleConfig(), ConfigManager.load(app))
        assertTrue(main.shown(R.id.layoutSuccess))
    }

    @Test
    fun clearAsksInline() {
        ConfigManager.save(app, sampleConfig())
        // The first click only shows the inline confirmation; Cancel hides it and leaves the
        // stored config as it was.
        main.click(R.id.btnClearConfig)
        main.click(R.id.btnClearCancel)
        assertEquals(false, main.shown(R.id.layoutClearConfirm))
        assertEquals(sampleConfig(), ConfigManager.load(app))
        main.click(R.id.btnClearConfig)
        main.click(R.id.btnClearConfirm)
        assertNull(ConfigManager.load(app))
        assertEquals("", main.text(R.id.etServer))
    }

    @Test
    fun importFromClipboardInline() {
        setClipboard("nonsense")
        main.click(R.id.btnImportClipboard)
        assertEquals("Не удалось распознать ключ из буфера", toast())
        // A key made by toDeeplink is recognised, and its server and client address are shown one
        // per line, awaiting Confirm.
        setClipboard(ConfigManager.toDeeplink(sampleConfig()))
        main.click(R.id.btnImportClipboard)
        assertEquals("Сервер: vpn.example:443\nАдрес: 10.8.0.2", main.text(R.id.tvImportInfo))
        main.click(R.id.btnImportCancel)
        assertEquals(false, main.shown(R.id.layoutImportConfirm))
        main.click(R.id.btnImportClipboard)
        main.click(R.id.btnImportConfirm)
        assertEquals(sampleConfig(), ConfigManager.load(app))
        assertEquals("vpn.example:443", main.text(R.id.etServer))
    }

    @Test
    fun hashPoolIsFetchedWithTheKey() {
        // Three entries give a count of 2: " h2 " is trimmed and the empty one is dropped, as the
        // stored pool "h1,h2" shows below. The app's X-RB-Key header must equal the text in
        // hashes.key, or PlaceholderServers answers 403.
        serveFiles("hashes.json" to """{"hashes":["h1"," h2 ",""]}""", "hashes.key" to "YOUR_POOL_KEY")
        waitUntil { main.text(R.id.tvHashCount) == "Хешей в пуле: 2" } // the stale pool is fetched at start
        // With a key the app does not send, the refresh is refused with 403, shows a failure toast
        // and keeps the pool it had.
        serveFiles("hashes.json" to """{"hashes":["h3"]}""", "hashes.key" to "another key")
        main.click(R.id.btnRefreshHashes)
        waitUntil { toast() == "Не удалось обновить хеши" }
        assertEquals("h1,h2", HashRepo.getPool(app))
        serveFiles("hashes.json" to """{"hashes":["h3"]}""", "hashes.key" to "YOUR_POOL_KEY")
        main.click(R.id.btnRefreshHashes)
        waitUntil { main.text(R.id.tvHashCount) == "Хешей в пуле: 1" }
    }

    @Test
    fun vkLoginAndInlineLogout() {
        main.click(R.id.btnVkLogin)
        val login = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(VkLoginActivity::class.java.name, login.component?.className)
        // The test stores the cookie itself and returns RESULT_OK, and the status turns to linked
        // once the result arrives.
        ConfigManager.setVKCookie(app, "remixsid=1")
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null)
        assertEquals("привязан", main.text(R.id.tvVkStatus))
        main.click(R.id.btnVkLogin)
        main.click(R.id.btnVkLogoutCancel)
        assertEquals(false, main.shown(R.id.layoutVkLogoutConfirm))
        main.click(R.id.btnVkLogin)
        // Confirm empties the stored cookie, and the log line shows that Golib.setVKCookie was
        // given null or an empty string.
        main.click(R.id.btnVkLogoutConfirm)
        assertEquals("", ConfigManager.getVKCookie(app))
        assertEquals("не привязан", main.text(R.id.tvVkStatus))
        assertTrue(Golib.getLogs().endsWith("vk: cookie cleared\n"))
    }

    @Test
    fun logsWebsiteAndTelegram() {
        main.click(R.id.btnLogs)
        assertEquals(LogsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.click(R.id.btnWebsite)
        assertEquals("https://site.example", shadowOf(main).nextStartedActivity.dataString)
        main.click(R.id.btnTelegram)
        assertEquals("tg://resolve?domain=sample_support_bot", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun checkUpdate() {
        val btn = main.findViewById<TextView>(R.id.btnCheckUpdate)
        serveFiles()
        main.click(R.id.tvAppVersion)
        // The button being enabled again marks the end of the check.
        waitUntil { btn.isEnabled }
        assertEquals("Не удалось проверить обновление. Используйте WIFI сеть", main.text(R.id.tvUpdateStatus))
        serveFiles("update.json" to """{"version":"1.0","apk_url":"https://updates.example/a.apk"}""")
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("✓ Установлена актуальная версия", main.text(R.id.tvUpdateStatus))
        serveFiles("update.json" to """{"version":"2.0","apk_url":"https://updates.example/a.apk"}""")
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("Доступно обновление 2.0", main.text(R.id.tvUpdateStatus))
        assertEquals("Скачать 2.0", btn.text)
    }

    @Test
    fun inlineDownload() {
        val btn = main.findViewById<TextView>(R.id.btnCheckUpdate)
        val dm = main.getSystemService(DownloadManager::class.java)
        fun download() = shadowOf(shadowOf(dm).getRequest(main.updateDownloadId))
        main.updateApkUrl = "https://updates.example/a.apk"

        main.startInlineDownload()
        assertTrue(main.shown(R.id.layoutUpdateProgress))
        download().setStatus(DownloadManager.STATUS_FAILED)
        waitUntil { btn.text == "Скачать снова" }
        assertEquals("Ошибка скачивания — попробуйте снова", main.text(R.id.tvUpdateStatus))

        btn.performClick()
        val first = main.updateDownloadId
        main.click(R.id.btnCancelDownload)
        assertNull(shadowOf(dm).getRequest(first))
        assertEquals(false, main.shown(R.id.layoutUpdateProgress))
        assertTrue(btn.isEnabled)

        btn.performClick()
        // 1048576 of 2 × 1048576 bytes is 50%, and the sizes are shown in MB of 1048576 bytes with
        // one decimal: 1.0 / 2.0.
        download().apply { setTotalSize(2 * 1048576L); setBytesSoFar(1048576L); setStatus(DownloadManager.STATUS_RUNNING) }
        waitUntil { main.text(R.id.tvUpdateProgress) == "50%   1.0 / 2.0 МБ" }
        // On success the button installs through a view intent on the app's FileProvider URI.
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL)
        waitUntil { btn.text == "Установить" }
        btn.performClick()
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ru.syrevex.vpn.fileprovider/downloads/redbs-update.apk", install.dataString)
    }
}
