/*
 * Shows a full-screen WebView that loads the URL from the EXTRA_URL extra and runs TOKEN_SCRIPT
 * after every page finishes loading. A non-empty result is handed to the UI thread, and
 * onCaptchaResult then passes it to CaptchaWebViewManager.deliverToken and closes the screen. The
 * WebView lives exactly as long as the activity and is destroyed in onDestroy.
 */
package ru.syrevex.vpn;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the captcha page for the user to solve; the token found after a page load goes back to
 * CaptchaWebViewManager.
 */
public class CaptchaActivity extends AppCompatActivity {
    static final String EXTRA_URL = "url";
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The callback receives JSON text, so unquote turns "abc" into abc, while null or
                // "" become an empty string. An empty string means no token yet, and nothing
                // happens until the next page load.
                view.evaluateJavascript(CaptchaWebViewManager.TOKEN_SCRIPT, result -> {
                    String token = CaptchaWebViewManager.unquote(result);
                    if (!token.isEmpty()) runOnUiThread(new ActionRunnable(CaptchaActivity.this, 1, token));
                });
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * If solve() has already stopped waiting, deliverToken drops the token, but the activity still
     * finishes.
     */
    static void onCaptchaResult(CaptchaActivity activity, String token) {
        CaptchaWebViewManager.deliverToken(token);
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
