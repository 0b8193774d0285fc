/*
 * Forwards state broadcasts to the activity's updateUiState, but while the activity is in state 5
 * it delays or drops some incoming states.
 */
package ru.syrevex.bs

import ru.syrevex.vpn.MainActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StateReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing state extra defaults to 0, and a missing message to an empty string.
        val state = intent.getIntExtra("state", 0)
        val message = intent.getStringExtra("message") ?: ""

        // В состоянии 5 событие 1 игнорируется, а событие 0 применяется с задержкой в 1 секунду;
        // любое другое событие до её истечения отменяет отложенное.
        if (activity.currentState == 5 && state == 1) {
            return
        }
        if (activity.currentState == 5 && state == 0) {
            // A repeated 0 restarts the one-second window instead of stacking a second callback.
            activity.pendingDisconnect?.let { activity.handler.removeCallbacks(it) }
            val disconnectTask = Runnable {
                activity.updateUiState(0, "")
            }
            activity.pendingDisconnect = disconnectTask
            activity.handler.postDelayed(disconnectTask, 1000)
            return
        }

        // Any event that reaches this point cancels a queued delayed update, so the stale 0 cannot
        // overwrite this newer state.
        activity.pendingDisconnect?.let {
            activity.handler.removeCallbacks(it)
            activity.pendingDisconnect = null
        }

        activity.updateUiState(state, message)
    }
}
