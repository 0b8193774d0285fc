/*
 * Dispatches a click to an instance method of the captured LogsActivity, handing it the clicked
 * view. Kind 0 calls clearLogs and every other kind calls copyLogs.
 */
package ru.syrevex.vpn;

import android.view.View;

public final class LogsClickListener implements View.OnClickListener {
    public final int kind;
    public final LogsActivity activity;

    public LogsClickListener(LogsActivity logsActivity, int kind) {
        this.kind = kind;
        this.activity = logsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.clearLogs(view);
                return;
            default:
                this.activity.copyLogs(view);
                return;
        }
    }
}
