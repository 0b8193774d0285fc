package ru.syrevex.vpn;

import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

// Runs the action selected by kind with the given target and argument.
public final class ActionRunnable implements Runnable {
    /**
     * Each kind fixes the runtime types of target and arg: 0 is TextView/SettingsActivity, 1 is
     * CaptchaActivity/String, 2 is WebView/String, 3 is WebViewRunnable/CountDownLatch. A mismatch
     * throws ClassCastException only when run.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActionRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((SettingsActivity) this.arg).showUpdateError((TextView) this.target);
                break;
            case 1:
                CaptchaActivity.onCaptchaResult((CaptchaActivity) this.target, (String) this.arg);
                break;
            case 2:
                CaptchaWebViewManager.runInWebView((WebView) this.target, (String) this.arg);
                break;
            case 3:
                CaptchaWebViewManager.runAndRelease((WebViewRunnable) this.target, (CountDownLatch) this.arg);
                break;
            // Every kind above 3 lands here, so target must be a VpnTileService.
            default:
                VpnTileService.applyTunnelConfig((VpnTileService) this.target, (TunnelConfig) this.arg);
                break;
        }
    }
}
