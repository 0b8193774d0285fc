/*
 * Checks for a newer build off the main thread and shows the result in the update card. invoke
 * fetches a JSON document, reads its version and apk_url strings, then posts a UI update through
 * runOnUiThread. When the fetched version differs from currentVersion, the APK URL is stored on
 * the activity and the button is rewired to start the inline download; otherwise the button offers
 * another check. Any failure, whether network or parsing, ends in showCheckFailed, which other
 * callers can also use directly.
 */
package ru.syrevex.bs

import ru.syrevex.vpn.MainActivity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.net.URL

internal class CheckForUpdateTask(
    private val activity: MainActivity,
    private val currentVersion: String,
    private val tvStatus: TextView,
    private val layoutStatus: LinearLayout,
    private val btn: TextView
) : () -> Unit {
    /**
     * Does blocking network I/O, so it must run on a background thread; every view change is
     * posted back to the UI thread.
     */
    override fun invoke() {
        try {
            val url = URL("https://updates.example/update.json")
            val conn = url.openConnection()
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            // Reads the whole body as UTF-8 before parsing; getString throws if either key is
            // missing, which sends control to the failure path.
            val json = JSONObject(String(conn.getInputStream().use { it.readBytes() }, Charsets.UTF_8))
            val latestVersion = json.getString("version")
            val apkUrl = json.getString("apk_url")

            activity.runOnUiThread {
                // Plain string equality, so any difference, even an older server version, is
                // treated as an available update.
                if (latestVersion == currentVersion) {
                    tvStatus.text = "✓ Установлена актуальная версия"
                    tvStatus.setTextColor(Color.parseColor("#4CAF50"))
                    layoutStatus.visibility = View.VISIBLE
                    btn.text = "Проверить обновление"
                    btn.isEnabled = true
                } else {
                    // Stored on the activity before the button is rewired to start the download.
                    activity.updateApkUrl = apkUrl
                    tvStatus.text = "Доступно обновление $latestVersion"
                    tvStatus.setTextColor(Color.parseColor("#AAAAAA"))
                    layoutStatus.visibility = View.VISIBLE
                    btn.text = "Скачать $latestVersion"
                    btn.isEnabled = true
                    btn.setOnClickListener { activity.startInlineDownload() }
                }
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                showCheckFailed(tvStatus, layoutStatus, btn)
            }
        }
    }

    companion object {
        @JvmStatic
        fun showCheckFailed(
            tvStatus: TextView,
            layoutStatus: LinearLayout,
            btn: TextView
        ) {
            tvStatus.text = "Не удалось проверить обновление. Используйте WIFI сеть"
            tvStatus.setTextColor(Color.parseColor("#FF5252"))
            layoutStatus.visibility = View.VISIBLE
            btn.text = "Проверить обновление"
            btn.isEnabled = true
        }
    }
}
