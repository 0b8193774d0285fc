/*
 * Runs one deferred UI action chosen by an integer kind, casting its single stored target to the
 * type that branch needs. If the target's type doesn't match its kind, run fails with
 * ClassCastException.
 */
package ru.syrevex.vpn;

import android.view.View;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredActionRunnable(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((LogsActivity) this.target).scrollToBottom();
                return;
            case 1:
                MainActivity.hideView((View) this.target);
                return;
            // Every kind other than 0 and 1 lands here, negative values included, and the target
            // is treated as a VpnTileService.
            default:
                VpnTileService.runDeferredUpdate((VpnTileService) this.target);
                return;
        }
    }
}
