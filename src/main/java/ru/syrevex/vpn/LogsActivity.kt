/*
 * Shows Golib's log text and polls it once a second while the screen is resumed; onResume starts a
 * self-rescheduling runnable and onPause removes it. Each poll caches the raw text in fullLogs,
 * and applyFilter builds the displayed text from that cache and the search query. Polling leaves
 * the text alone during a selection, because replacing it would drop the selection.
 */
package ru.syrevex.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import golib.Golib

class LogsActivity : AppCompatActivity() {

    private lateinit var tvLogs: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var etSearch: EditText
    private val handler = Handler(Looper.getMainLooper())

    private var fullLogs  = ""
    private var searchQuery = ""

    /**
     * Set by the selection action mode; the poll keeps running but skips refreshing while it is
     * true.
     */
    private var isSelecting = false

    /**
     * Reschedules itself after every run, so only removeCallbacks in onPause ends the loop.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!isSelecting) refreshLogs()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvLogs     = findViewById(R.id.tvLogs)
        scrollView = findViewById(R.id.scrollLogs)
        etSearch   = findViewById(R.id.etSearchLogs)

        tvLogs.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                isSelecting = true
                return true
            }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode) {
                isSelecting = false
            }
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty, which shows the full log.
                searchQuery = s?.toString()?.trim() ?: ""
                applyFilter()
            }
        })

        findViewById<Button>(R.id.btnClearLogs).setOnClickListener { clearLogs(it) }
        findViewById<Button>(R.id.btnCopyLogs).setOnClickListener  { copyLogs(it) }
    }

    override fun onResume() {
        super.onResume()
        // The first refresh runs immediately, not after a one-second delay.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun refreshLogs() {
        val raw = Golib.getLogs()
        // Unchanged output skips re-filtering and rewriting the TextView.
        if (raw == fullLogs) return
        fullLogs = raw
        applyFilter()
    }

    private fun applyFilter() {
        // Read before the text changes, because the new content alters the scroll range.
        val wasAtBottom = !scrollView.canScrollVertically(1)

        tvLogs.text = if (searchQuery.isEmpty()) {
            fullLogs
        } else {
            // Keeps lines containing the query regardless of case and rejoins them with "\n"; for
            // example, lines "Conn OK" and "err" with query "ok" show only "Conn OK".
            fullLogs
                .split("\r\n", "\n", "\r")
                .filter { it.contains(searchQuery, ignoreCase = true) }
                .joinToString("\n")
        }

        // Follows new output only when the log is unfiltered and the view was already at the end;
        // post waits until the new text is laid out.
        if (wasAtBottom && searchQuery.isEmpty()) {
            scrollView.post { scrollToBottom() }
        }
    }

    fun scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN)
    }

    fun clearLogs(view: View) {
        Golib.clearLogs()
        // Resetting the cache makes the next poll compare against the emptied buffer.
        fullLogs = ""
        tvLogs.text = ""
    }

    fun copyLogs(view: View) {
        // Copies what is displayed, so an active search copies only the matching lines.
        val text = tvLogs.text.toString()
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("logs", text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
