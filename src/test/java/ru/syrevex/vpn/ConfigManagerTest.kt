package ru.syrevex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private fun body(json: String) = Base64.getUrlEncoder().encodeToString(json.toByteArray())

    @Test
    fun keyRoundTripsUnderEveryScheme() {
        val cfg = sampleConfig("https://vk.com/call/1")
        val key = ConfigManager.toDeeplink(cfg)
        assertEquals(cfg, ConfigManager.parseDeeplink(key))
        val b = key.removePrefix("red1rect://")
        assertEquals(cfg, ConfigManager.parseDeeplink("vkturnproxy://$b"))
        assertEquals(cfg, ConfigManager.parseDeeplink("redbs://$b"))
    }

    @Test
    fun rejectsOtherSchemesAndMalformedBodies() {
        val good = """{"v":3,"name":"n","server":"s","password":"p","vk_links":"","client_ip":"10.8.0.2","obfs":true}"""
        assertEquals("s", ConfigManager.parseDeeplink("red1rect://" + body(good))?.server)
        for (link in listOf("https://" + body(good), "red1rect://%%%", "red1rect://" + body("{not json"),
                "red1rect://" + body(good.replace("\"s\"", "\" \"")), "red1rect://" + body(good.replace("\"p\"", "\"\"")),
                "red1rect://" + body("""{"v":3,"server":"s","password":"p"}"""))) {
            assertNull(link, ConfigManager.parseDeeplink(link))
        }
    }
}
