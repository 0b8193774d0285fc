/*
 * Gets a captcha token for a URL while a background thread waits. solve() has the main thread
 * create an offscreen WebView, posts the page load there and blocks on a latch. After each page
 * load, applyToWebView runs TOKEN_SCRIPT, onScriptResult falls back to FOLLOW_UP_SCRIPT, and
 * onFollowUpScriptResult opens CaptchaActivity when both come back empty. Whichever step finds a
 * token calls deliverToken, which stores it and releases the latch. The static fields describe one
 * solve at a time, so a second solve() replaces waiting and token.
 */
package ru.syrevex.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Solves the captcha page the tunnel library names: an offscreen WebView loads it and the token
 * scripts read the answer; without one, CaptchaActivity shows the page to the user.
 */
public final class CaptchaWebViewManager {
    static final String TOKEN_SCRIPT =
            "(function(){var e=document.querySelector('[name=captcha_key],#captcha_key');return e?e.value:'';})()";
    static final String FOLLOW_UP_SCRIPT =
            "(function(){return window.captchaToken||window.captcha_key||'';})()";
    /** How long solve() waits for a token, the user's turn included. */
    static volatile long timeoutMs = 120_000;

    /**
     * All WebView work is posted through this handler because a WebView must be used on the thread
     * that created it, which here is the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by solve() and used later by onFollowUpScriptResult to start CaptchaActivity. Being the
     * application context, it is not tied to any activity.
     */
    private static Context appContext;
    /**
     * Non-null only while a solve() is waiting. deliverToken and onFollowUpScriptResult check it,
     * so results that arrive after a timeout do nothing.
     */
    private static volatile CountDownLatch waiting;
    private static volatile String token = "";

    private CaptchaWebViewManager() {
    }

    /** Blocks the calling thread, never the main one, until a token comes or the time is up. */
    public static String solve(Context ctx, String url) {
        appContext = ctx.getApplicationContext();
        CountDownLatch done = new CountDownLatch(1);
        // token is reset before the new latch is published, so a token left over from an earlier
        // solve cannot be returned.
        token = "";
        waiting = done;
        WebView webView = null;
        // Any failure here is swallowed, whether WebView creation throws or takes over 10 s or the
        // wait is interrupted. solve() then returns whatever token holds, which is normally empty.
        try {
            webView = createWebViewSync(appContext);
            MAIN.post(new ActionRunnable(webView, 2, url));
            // The wait ends on a token or on timeout alike. After a timeout token is still empty,
            // so the caller gets an empty string. With timeoutMs at 120_000, the user has two
            // minutes in CaptchaActivity.
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            // waiting is cleared first, so a token or follow-up that arrives during teardown is
            // ignored and no CaptchaActivity is opened.
            waiting = null;
            if (webView != null) {
                CountDownLatch released = new CountDownLatch(1);
                // Teardown is posted to the main thread. solve() waits at most 5 s for it to count
                // down released, then returns regardless.
                MAIN.post(new ActionRunnable(new WebViewRunnable(webView, 0), 3, released));
                try {
                    released.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return token;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static WebView createWebViewSync(Context ctx) throws Exception {
        // The view is built inside a FutureTask posted to the main looper, so it belongs to the
        // main thread while the caller only waits on get().
        FutureTask<WebView> create = new FutureTask<>(() -> {
            WebView view = new WebView(ctx);
            view.getSettings().setJavaScriptEnabled(true);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView v, String url) {
                    MAIN.post(new WebViewRunnable(v, 1));
                }
            });
            return view;
        });
        MAIN.post(create);
        // get() throws TimeoutException after 10 s if the main thread is busy. Called from the
        // main thread it could never succeed, because the task is queued behind the caller itself.
        return create.get(10, TimeUnit.SECONDS);
    }

    static void runInWebView(WebView webView, String url) {
        webView.loadUrl(url);
    }

    static void applyToWebView(WebView webView) {
        webView.evaluateJavascript(TOKEN_SCRIPT, new WebViewValueCallback(webView, 0));
    }

    static void onScriptResult(WebView webView, String result) {
        // A page without a captcha_key field gives an empty result, so the page's global variables
        // are tried next.
        String found = unquote(result);
        if (!found.isEmpty()) {
            deliverToken(found);
        } else {
            webView.evaluateJavascript(FOLLOW_UP_SCRIPT, new WebViewValueCallback(webView, 1));
        }
    }

    static void onFollowUpScriptResult(WebView webView, String result) {
        String found = unquote(result);
        if (!found.isEmpty()) {
            deliverToken(found);
        } else if (waiting != null) {
            // This only happens while solve() is still waiting. The user gets the URL the
            // offscreen view ended on. NEW_TASK is needed because appContext is not an activity.
            appContext.startActivity(new Intent(appContext, CaptchaActivity.class)
                    .putExtra(CaptchaActivity.EXTRA_URL, webView.getUrl())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Hands the token to the waiting solve(). */
    static void deliverToken(String found) {
        CountDownLatch done = waiting;
        if (done == null) return;
        token = found;
        done.countDown();
    }

    /**
     * The finally block counts down even if teardown throws, so solve() is released at once
     * instead of waiting out its 5 s.
     */
    static void runAndRelease(WebViewRunnable release, CountDownLatch latch) {
        try {
            release.run();
        } finally {
            latch.countDown();
        }
    }

    static void runOnWebView(WebView webView) {
        webView.stopLoading();
        webView.destroy();
    }

    /** evaluateJavascript answers in JSON: a quoted string, or null. */
    static String unquote(String json) {
        try {
            // Wrapping the text in brackets lets JSONArray parse any JSON value. "abc" yields abc,
            // while null, a number or malformed text all yield an empty string.
            Object value = json == null ? null : new JSONArray("[" + json + "]").opt(0);
            return value instanceof String ? (String) value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
