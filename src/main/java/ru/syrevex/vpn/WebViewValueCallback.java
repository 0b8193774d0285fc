/*
 * Receives a string through ValueCallback, the callback type WebView.evaluateJavascript delivers
 * results to. It passes that string with the captured WebView to CaptchaWebViewManager:
 * onScriptResult for kind 0 and onFollowUpScriptResult for every other kind.
 */
package ru.syrevex.vpn;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewValueCallback implements ValueCallback<String> {
    public final int kind;
    public final WebView webView;

    public WebViewValueCallback(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String str) {
        switch (this.kind) {
            case 0:
                CaptchaWebViewManager.onScriptResult(this.webView, str);
                return;
            default:
                CaptchaWebViewManager.onFollowUpScriptResult(this.webView, str);
                return;
        }
    }
}
