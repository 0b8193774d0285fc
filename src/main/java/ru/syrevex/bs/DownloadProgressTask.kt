/*
 * Polls DownloadManager for one download and mirrors its progress in the update card. invoke loops
 * while the activity's updateDownloading flag is true, querying the row for updateDownloadId every
 * 400 ms, and clears the flag itself on success or failure. Running states post a percentage and
 * megabyte text to the UI thread. Success hands off to showDownloadComplete, which turns the
 * button into an installer launcher, and failure to showDownloadError, which brings back the
 * status card with a retry button. The flag is the only stop signal, so clearing it elsewhere ends
 * the loop within one poll.
 */
package ru.syrevex.bs

import ru.syrevex.vpn.MainActivity
import android.app.DownloadManager
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class DownloadProgressTask(
    private val activity: MainActivity,
    private val dm: DownloadManager,
    private val pb: ProgressBar,
    private val tvProgress: TextView,
    private val layoutProgress: LinearLayout,
    private val btn: TextView
) : () -> Unit {
    override fun invoke() {
        while (activity.updateDownloading) {
            val cursor = dm.query(
                DownloadManager.Query().setFilterById(activity.updateDownloadId)
            )
            // An empty cursor means no row exists for that id, so polling stops without touching
            // the UI.
            if (!cursor.moveToFirst()) {
                cursor.close()
                break
            }

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            cursor.close()

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                activity.updateDownloading = false
                activity.runOnUiThread {
                    showDownloadComplete(pb, tvProgress, layoutProgress, btn, activity)
                }
            } else if (status == DownloadManager.STATUS_FAILED) {
                activity.updateDownloading = false
                activity.runOnUiThread {
                    showDownloadError(layoutProgress, activity, btn)
                }
            } else {
                // Integer percent, for example 3145728 of 10485760 bytes gives 314572800 /
                // 10485760 = 30; an unknown total of 0 or less shows 0.
                val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                // Divides by 1048576 bytes per MB and formats to one decimal in the default
                // locale, so 3145728 bytes becomes 3.0.
                val downloadedMb = String.format("%.1f", downloaded / 1048576.0)
                val totalMb = if (total > 0) String.format("%.1f", total / 1048576.0) else "?"
                activity.runOnUiThread {
                    pb.progress = progress
                    tvProgress.text = "$progress%   $downloadedMb / $totalMb МБ"
                }
            }
            // Sleeps after every pass, including the one that cleared the flag.
            Thread.sleep(400)
        }
    }

    companion object {
        @JvmStatic
        fun showDownloadComplete(
            pb: ProgressBar,
            tvProgress: TextView,
            layoutProgress: LinearLayout,
            btn: TextView,
            activity: MainActivity
        ) {
            pb.progress = 100
            tvProgress.text = "Готово!"
            layoutProgress.visibility = View.GONE

            btn.text = "Установить"
            btn.setTextColor(Color.parseColor("#E53935"))
            btn.isEnabled = true
            btn.setOnClickListener { activity.launchInstaller() }
        }

        @JvmStatic
        fun showDownloadError(
            layoutProgress: LinearLayout,
            activity: MainActivity,
            btn: TextView
        ) {
            layoutProgress.visibility = View.GONE
            // The status views are looked up by id because this path is not handed them.
            val tvStatus = activity.findViewById<TextView>(R.id.tvUpdateStatus)
            val layoutStatus = activity.findViewById<LinearLayout>(R.id.layoutUpdateStatus)
            tvStatus.text = "Ошибка скачивания — попробуйте снова"
            tvStatus.setTextColor(Color.parseColor("#FF5252"))
            layoutStatus.visibility = View.VISIBLE
            btn.text = "Скачать снова"
            btn.setOnClickListener { activity.startInlineDownload() }
        }
    }
}
