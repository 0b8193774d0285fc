/*
 * Wraps a static CaptchaWebViewManager call on a captured WebView so it can be handed to anything
 * that runs a Runnable. Kind 0 selects runOnWebView and every other kind selects applyToWebView.
 */
package ru.syrevex.vpn;

import android.webkit.WebView;

public final class WebViewRunnable implements Runnable {
    public final int kind;
    public final WebView webView;

    public WebViewRunnable(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CaptchaWebViewManager.runOnWebView(this.webView);
                return;
            default:
                CaptchaWebViewManager.applyToWebView(this.webView);
                return;
        }
    }
}
