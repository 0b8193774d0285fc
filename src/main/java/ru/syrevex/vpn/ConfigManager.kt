/*
 * Keeps one tunnel config as JSON, plus the VK cookie, in private shared preferences, and converts
 * configs to and from shareable keys. Saving and key export both go through toJson and a GoConfig.
 * Reading goes back through fromJson, which fills absent fields with empty strings. parseKey
 * normalises pasted text and leaves all validation to parseDeeplink.
 */
package ru.syrevex.vpn

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.Base64

/**
 * The stored config and VK cookie, and the key format: a scheme followed by the URL-safe Base64 of
 * the GoConfig JSON (padding optional).
 */
object ConfigManager {

    private const val PREFS = "redbs_prefs"
    private const val KEY_CONFIG = "config"
    private const val KEY_VK_COOKIE = "vk_cookie"
    /**
     * Order matters here: SCHEMES[0] is the scheme toDeeplink writes and the one parseKey puts in
     * front of bare payloads.
     */
    private val SCHEMES = listOf("red1rect://", "vkturnproxy://", "redbs://")
    private val gson = Gson()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): TunnelConfig? =
        prefs(ctx).getString(KEY_CONFIG, null)?.let { fromJson(it) }

    fun save(ctx: Context, cfg: TunnelConfig) {
        prefs(ctx).edit().putString(KEY_CONFIG, toJson(cfg)).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_CONFIG).apply()
    }

    /**
     * An empty string means no cookie, and MainActivity treats that as logged out.
     */
    fun getVKCookie(ctx: Context): String = prefs(ctx).getString(KEY_VK_COOKIE, "") ?: ""

    fun setVKCookie(ctx: Context, cookie: String) {
        prefs(ctx).edit().putString(KEY_VK_COOKIE, cookie).apply()
    }

    fun toJson(cfg: TunnelConfig): String =
        gson.toJson(GoConfig(cfg.id, cfg.name, cfg.server, cfg.password, cfg.vkLinks, cfg.clientIp, cfg.enabled))

    /**
     * Null for another scheme, bad Base64, bad JSON, or a blank server, password or client_ip.
     */
    fun parseDeeplink(link: String): TunnelConfig? {
        val scheme = SCHEMES.firstOrNull { link.startsWith(it) } ?: return null
        return try {
            // The text after the scheme is trimmed and then decoded with the URL-safe alphabet.
            // Java's decoder accepts input with or without = padding, so keys from toDeeplink,
            // which drop the padding, decode. Bad Base64 or bad JSON throws and ends up in the
            // catch.
            val json = String(Base64.getUrlDecoder().decode(link.substring(scheme.length).trim()), Charsets.UTF_8)
            // Only server, password and clientIp are checked. For example, a payload with a server
            // but a blank password returns null. The id, name, links and obfs pass through
            // unchecked.
            fromJson(json)?.takeIf { it.server.isNotBlank() && it.password.isNotBlank() && it.clientIp.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    /** A pasted key: one with a known scheme is taken as it is; anything else gets the red1rect:// prefix. */
    fun parseKey(raw: String): TunnelConfig? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        return parseDeeplink(if (SCHEMES.any { text.startsWith(it) }) text else SCHEMES[0] + text)
    }

    fun toDeeplink(cfg: TunnelConfig): String =
        SCHEMES[0] + Base64.getUrlEncoder().withoutPadding().encodeToString(toJson(cfg).toByteArray(Charsets.UTF_8))

    // Gson leaves absent keys null whatever the Kotlin types say, hence the fallbacks.
    @Suppress("USELESS_ELVIS")
    private fun fromJson(json: String): TunnelConfig? {
        val g = gson.fromJson(json, GoConfig::class.java) ?: return null
        // TunnelConfig gets g.v as its first argument and g.obfs as its last, the positions that
        // toJson fills from cfg.id and cfg.enabled.
        return TunnelConfig(g.v, g.name ?: "", g.server ?: "", g.password ?: "", g.vkLinks ?: "", g.clientIp ?: "", g.obfs)
    }
}
