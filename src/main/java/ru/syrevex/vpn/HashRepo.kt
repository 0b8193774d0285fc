/*
 * Caches a pool of hash strings in private SharedPreferences along with the time of the last
 * successful download. fetch reads the "hashes" array from a JSON response and stores the entries
 * as one comma-joined string plus a timestamp. isStale checks that timestamp, and getPool and
 * poolCount read only the cache, giving "" or 0 when nothing is stored.
 */
package ru.syrevex.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HashRepo {

    private const val PREFS             = "redbs_prefs"
    private const val KEY_POOL          = "hash_pool"
    private const val KEY_LAST_FETCH    = "hash_pool_ts"
    private const val HASHES_URL        = "https://hashes.example/hashes.json"
    private const val SECRET_VALUE      = "YOUR_POOL_KEY"
    private const val SECRET_HEADER     = "X-RB-Key"
    private const val REFRESH_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000L  // 3 дня

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Возвращает текущий пул хешей из кэша.
     * Формат: строка вида "hash1,hash2,hash3"
     */
    fun getPool(ctx: Context): String =
        prefs(ctx).getString(KEY_POOL, "") ?: ""

    /**
     * Возвращает true если кэш устарел (прошло >= REFRESH_INTERVAL_MS).
     */
    fun isStale(ctx: Context): Boolean {
        // A missing timestamp reads as 0, so the pool is stale before any fetch; a clock set
        // backwards gives a negative difference and reports not stale.
        val lastFetch = prefs(ctx).getLong(KEY_LAST_FETCH, 0L)
        return (System.currentTimeMillis() - lastFetch) >= REFRESH_INTERVAL_MS
    }

    /**
     * Скачивает актуальный пул с сервера и сохраняет в SharedPreferences.
     *
     * @return количество хешей в новом пуле, или бросает исключение при ошибке
     */
    @Throws(IOException::class, JSONException::class)
    fun fetch(ctx: Context): Int {
        // Blocking network I/O on the calling thread, which Android rejects on the main thread.
        val conn = URL(HASHES_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty(SECRET_HEADER, SECRET_VALUE)
        conn.connectTimeout = 10_000
        conn.readTimeout    = 10_000

        return try {
            // A non-success status makes inputStream throw IOException before anything is written,
            // so the cached pool stays as it was.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val arr  = json.getJSONArray("hashes")

            // Example: [" a ", "", "b"] becomes ["a", "b"], is stored as "a,b", and fetch returns
            // 2.
            val hashes = (0 until arr.length()).map { i -> arr.getString(i).trim() }.filter { it.isNotEmpty() }

            val poolCsv = hashes.joinToString(",")

            prefs(ctx).edit()
                .putString(KEY_POOL, poolCsv)
                .putLong(KEY_LAST_FETCH, System.currentTimeMillis())
                .apply()

            hashes.size
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Количество хешей в текущем пуле.
     */
    fun poolCount(ctx: Context): Int {
        val pool = getPool(ctx)
        // Splitting "" yields one empty element, so an empty pool counts as 0.
        return pool.split(",").count { it.isNotBlank() }
    }
}
