/*
 * Settings screen that edits the stored tunnel configuration, links or unlinks a VK session, and
 * checks for, downloads and installs app updates. onCreate binds the text fields, fills them from
 * ConfigManager and wires the buttons; saving or clipboard import writes a TunnelConfig back
 * through ConfigManager, and reset clears it. Updates run in three steps: checkForUpdate fetches a
 * JSON manifest on a worker thread, showUpdateResult offers the download on the UI thread, and
 * downloadAndInstall enqueues the APK. A one-shot receiver held in downloadReceiver checks the
 * APK's signer against the installed app before opening the installer. Leaving by back or by the
 * VPN tab returns RESULT_OK.
 */
package ru.syrevex.vpn

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import golib.Golib

import org.json.JSONObject

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File
import java.net.URL

class SettingsActivity : AppCompatActivity() {

    /**
     * Bound in onCreate; being lateinit, any use before setContentView and findViewById have run
     * throws.
     */
    private lateinit var etVkLink: EditText
    private lateinit var etServer: EditText
    private lateinit var etPrivateKey: EditText
    private lateinit var etPeerPublicKey: EditText
    private lateinit var etTunnelAddress: EditText
    private lateinit var etDns: EditText
    /**
     * Holds the pending download-complete receiver; it is non-null only between registration in
     * downloadAndInstall and either our download's completion or onDestroy, so it is never
     * unregistered twice.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    // Вход в VK; по возвращении обновляем статус.
    private val vkLoginLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the status is re-read from the stored cookie, so a cancelled
        // login simply shows the unchanged state.
        updateVkStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        etVkLink = findViewById(R.id.etVkLink)
        etServer = findViewById(R.id.etServer)
        etPrivateKey = findViewById(R.id.etPrivateKey)
        etPeerPublicKey = findViewById(R.id.etPeerPublicKey)
        etTunnelAddress = findViewById(R.id.etTunnelAddress)
        etDns = findViewById(R.id.etDns)

        // Runs before the listeners are set, so the fields already show the saved values when the
        // user can first act.
        loadCurrentConfig()

        findViewById<TextView>(R.id.btnSave).setOnClickListener { saveConfig() }
        findViewById<TextView>(R.id.btnImportClipboard).setOnClickListener { importFromClipboard() }
        findViewById<TextView>(R.id.btnLogs).setOnClickListener {
            startActivity(Intent(this, LogsActivity::class.java))
        }
        findViewById<TextView>(R.id.btnClearConfig).setOnClickListener { confirmReset() }

        findViewById<LinearLayout>(R.id.btnGetKeyWeb).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")))
        }
        findViewById<LinearLayout>(R.id.btnGetKeyTg).setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_support_bot")))
            } catch (_: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_support_bot")))
            }
        }

        // VK OAuth
        updateVkStatus()
        findViewById<TextView>(R.id.btnVkLogin).setOnClickListener {
            // A non-empty stored cookie is what counts as being logged in, so the same button
            // toggles between logout confirmation and the login screen.
            if (ConfigManager.getVKCookie(this).isNotEmpty()) confirmVkLogout()
            else vkLoginLauncher.launch(VkLoginActivity.createIntent(this))
        }

        // Версия и проверка обновлений
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tvAppVersion).text = currentVersion
        // The version read once here is the one later compared as a plain string against the
        // server's value.
        findViewById<TextView>(R.id.btnCheckUpdate).setOnClickListener { checkForUpdate(currentVersion!!) }

        // Навигация по табам
        findViewById<FrameLayout>(R.id.tabVpn).setOnClickListener {
            // RESULT_OK is set whether or not anything was saved, so the caller gets the same
            // result from the tab, back and save paths.
            setResult(RESULT_OK)
            finish()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    override fun onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would get RESULT_CANCELED.
        setResult(RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Derives both labels from the same cookie check, so status text and button text cannot
     * disagree.
     */
    fun updateVkStatus() {
        val connected = ConfigManager.getVKCookie(this).isNotEmpty()
        findViewById<TextView>(R.id.tvVkStatus).text = if (connected) "привязан" else "не привязан"
        findViewById<TextView>(R.id.btnVkLogin).text = if (connected) "🔑  Выйти из VK" else "🔑  Войти в VK"
    }

    private fun confirmVkLogout() {
        AlertDialog.Builder(this)
            .setTitle("Выйти из VK?")
            .setMessage("Приложение перестанет использовать этот аккаунт для получения кредов (без капчи).")
            .setPositiveButton("Выйти") { _, _ ->
                ConfigManager.setVKCookie(this, "")
                // The native library copy is cleared too; any failure there is swallowed so the
                // local logout and status refresh still happen.
                try { Golib.setVKCookie("") } catch (_: Throwable) {}
                updateVkStatus()
                Toast.makeText(this, "Вы вышли из VK", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }


    fun checkForUpdate(currentVersion: String) {
        val btn = findViewById<TextView>(R.id.btnCheckUpdate)
        // Disabling the button keeps repeated taps from starting parallel checks; both result
        // paths re-enable it.
        btn.text = "Проверяем..."
        btn.isEnabled = false

        // Network work runs off the main thread, where Android would otherwise throw
        // NetworkOnMainThreadException.
        Thread {
            try {
                val conn = URL("https://site.example/update.json").openConnection()
                // Connect and read each wait at most ten seconds, so a stalled server ends in the
                // error toast instead of a button left disabled.
                conn.connectTimeout = 10_000
                conn.readTimeout    = 10_000
                val json = conn.getInputStream().bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                val latestVersion = obj.getString("version")
                val apkUrl = obj.getString("apk_url")
                runOnUiThread { showUpdateResult(btn, latestVersion, currentVersion, apkUrl) }
            } catch (e: Exception) {
                // Any failure, including a missing "version" or "apk_url" key, which makes
                // getString throw, lands here.
                runOnUiThread { showUpdateError(btn) }
            }
        }.start()
    }

    fun showUpdateResult(btn: TextView, latestVersion: String, currentVersion: String, apkUrl: String) {
        btn.text = "Проверить обновление"
        btn.isEnabled = true

        // This is an exact string comparison, so "1.2" and "1.2.0" count as different and the
        // update dialog is shown, unless the screen has already been closed.
        if (latestVersion == currentVersion) {
            Toast.makeText(this, "Установлена актуальная версия $currentVersion", Toast.LENGTH_SHORT).show()
        } else if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this)
                .setTitle("Доступно обновление")
                .setMessage("Текущая: $currentVersion\nНовая: $latestVersion\n\nСкачать и установить?")
                .setPositiveButton("Обновить") { _, _ -> downloadAndInstall(apkUrl) }
                .setNegativeButton("Позже", null)
                .show()
        }
    }

    fun showUpdateError(btn: TextView) {
        btn.text = "Проверить обновление"
        btn.isEnabled = true
        Toast.makeText(this, "Не удалось проверить обновление. Используйте WIFI сеть", Toast.LENGTH_LONG).show()
    }

    fun downloadAndInstall(url: String) {
        Toast.makeText(this, "Загрузка обновления...", Toast.LENGTH_SHORT).show()

        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A file left by an earlier update goes first, else DownloadManager saves under another
        // name and the old APK would be checked and installed below.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "redbs-update.apk")
        file.delete()
        val request = DownloadManager.Request(url.toUri())
            .setTitle("Sample App — обновление")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "redbs-update.apk")
        // The returned id is what the receiver below compares against, since DOWNLOAD_COMPLETE is
        // broadcast for every download in the system.
        val downloadId = dm.enqueue(request)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                // The receiver is unregistered after our download reports, or when the screen is
                // destroyed, so it handles at most one completion.
                unregisterReceiver(this)
                downloadReceiver = null

                // The file is opened for installing only if its certificates match this app's; a
                // failed check deletes it, so nothing unchecked is left in place for a later run.
                if (!isSignedLikeInstalledApp(file)) {
                    file.delete()
                    Toast.makeText(this@SettingsActivity, "Загруженный файл обновления не прошёл проверку подписи", Toast.LENGTH_LONG).show()
                    return
                }
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws; the content URI plus the read grant lets the installer
                // open a file in app-private storage.
                val apkUri = FileProvider.getUriForFile(this@SettingsActivity, "$packageName.fileprovider", file)
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
            }
        }
        // On Android 13 and above the receiver is exported: the completion broadcast comes from
        // the download provider, another app, which a non-exported receiver never hears.
        // Older versions take no flag here.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Context.RECEIVER_EXPORTED else 0
        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), flags)
        downloadReceiver = receiver
    }

    override fun onDestroy() {
        // Unregisters a receiver whose download has not yet reported, so the destroyed activity is
        // not leaked through it.
        downloadReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * The APK must carry this app's package name and signing certificates that match the installed
     * copy's; any exception while parsing or comparing counts as a mismatch.
     */
    private fun isSignedLikeInstalledApp(apk: File): Boolean {
        val pm = packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != packageName) return false
                val info = archive.signingInfo ?: return false
                // With several signers, every certificate in the APK must belong to the installed
                // app; an empty list fails.
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
                } else {
                    // With one signer, a match anywhere in the rotation history is enough, so an
                    // APK signed with a rotated key still passes.
                    val history = info.signingCertificateHistory ?: return false
                    history.any { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures?.toSet() ?: return false
                // Before Android P the signature sets must be equal as sets, so an extra or
                // missing signature on either side fails.
                archive.packageName == packageName && archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun loadCurrentConfig() {
        // With no stored config the fields are left untouched, not cleared.
        val config = ConfigManager.load(this) ?: return
        etVkLink.setText(config.vkLinks)
        etServer.setText(config.server)
        etPrivateKey.setText(config.password) // password stores private_key
        // The peer key is blanked and the DNS set to a fixed value on every load, since neither
        // comes from the stored config.
        etPeerPublicKey.setText("")
        etTunnelAddress.setText(config.clientIp)
        etDns.setText("1.1.1.1") // fixed default DNS
    }

    private fun saveConfig() {
        val server = etServer.text.toString().trim()
        val privateKey = etPrivateKey.text.toString().trim()
        val tunnelAddr = etTunnelAddress.text.toString().trim()

        // Values are trimmed first, so a field of only spaces counts as empty here.
        if (server.isEmpty() || privateKey.isEmpty() || tunnelAddr.isEmpty()) {
            Toast.makeText(this, "Заполните обязательные поля: Server, Password, Client IP", Toast.LENGTH_LONG).show()
            return
        }

        // Only server, key, tunnel address and VK links come from the form; id, name and enabled
        // are fixed, so each save replaces the same single entry.
        val config = TunnelConfig(
            id = 3,
            name = "Sample App",
            server = server,
            password = privateKey,
            vkLinks = etVkLink.text.toString().trim(),
            clientIp = tunnelAddr,
            enabled = true
        )

        ConfigManager.save(this, config)
        Toast.makeText(this, "Конфигурация сохранена", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
        // Passing zeros finishes without the slide animation used by the tab and back paths.
        overridePendingTransition(0, 0)
    }

    private fun importFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read; a missing clip or non-text item gives null and falls
        // into the empty-clipboard message.
        val text = clipboard.primaryClip?.let { clip ->
            clip.getItemAt(0)?.text?.toString()?.trim()
        }

        if (text.isNullOrEmpty()) {
            Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
            return
        }

        // Known deeplink schemes pass as-is; anything else gets the default scheme prefix
        val deeplink = when {
            text.startsWith("red1rect://") -> text
            text.startsWith("vkturnproxy://") -> text
            text.startsWith("redbs://") -> text
            else -> "red1rect://$text"
        }

        val config = ConfigManager.parseDeeplink(deeplink)
        if (config == null) {
            Toast.makeText(this, "Не удалось распознать ключ из буфера", Toast.LENGTH_LONG).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Импорт конфигурации")
            .setMessage("Сервер: ${config.server}\nАдрес: ${config.clientIp}\n\nЗаменить текущие настройки?")
            .setPositiveButton("Импортировать") { _, _ -> onImportConfirmed(config) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    fun onImportConfirmed(config: TunnelConfig) {
        // Fields are refilled from what ConfigManager reads back rather than from the parsed
        // object, so they show the stored form, with the default DNS and a blank peer key.
        ConfigManager.save(this, config)
        loadCurrentConfig()
        Toast.makeText(this, "Конфигурация импортирована", Toast.LENGTH_SHORT).show()
    }

    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setTitle("Сбросить конфигурацию?")
            .setMessage("Все настройки будут удалены.")
            .setPositiveButton("Сбросить") { _, _ ->
                ConfigManager.clear(this)
                // Unlike loadCurrentConfig, this also blanks the DNS field, so after a reset no
                // field keeps a value until the next load.
                clearFields()
                Toast.makeText(this, "Конфигурация сброшена", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun clearFields() {
        etVkLink.setText("")
        etServer.setText("")
        etPrivateKey.setText("")
        etPeerPublicKey.setText("")
        etTunnelAddress.setText("")
        etDns.setText("")
    }
}
