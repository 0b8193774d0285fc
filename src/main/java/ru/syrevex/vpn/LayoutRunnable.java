/*
 * Wraps one of three static MainActivity calls on a captured LinearLayout as a Runnable. Kinds 0
 * and 1 are matched exactly, and every other value falls through to fadeOutSuccessOverlay.
 */
package ru.syrevex.vpn;

import android.widget.LinearLayout;

public final class LayoutRunnable implements Runnable {
    public final int kind;
    public final LinearLayout layout;

    public LayoutRunnable(LinearLayout linearLayout, int kind) {
        this.kind = kind;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.resetOutgoingPanel(this.layout);
                return;
            case 1:
                MainActivity.hideSuccessOverlay(this.layout);
                return;
            default:
                MainActivity.fadeOutSuccessOverlay(this.layout);
                return;
        }
    }
}
