package ru.syrevex.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import golib.Golib

/**
 * VK's login page in a WebView. Once VK's session cookie is present it is stored, and the screen
 * returns RESULT_OK.
 */
class VkLoginActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                storeSessionCookie()
            }
        }
        webView.loadUrl(LOGIN_URL)
    }

    private fun storeSessionCookie() {
        val cookies = CookieManager.getInstance().getCookie(VK_URL) ?: return
        if (cookies.split(";").none { it.trim().startsWith(SESSION_COOKIE) }) return
        ConfigManager.setVKCookie(this, cookies)
        try { Golib.setVKCookie(cookies) } catch (_: Throwable) {}
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private const val VK_URL = "https://vk.com"
        private const val LOGIN_URL = "https://m.vk.com/login"
        private const val SESSION_COOKIE = "remixsid="

        @JvmStatic
        fun createIntent(ctx: Context): Intent = Intent(ctx, VkLoginActivity::class.java)
    }
}
