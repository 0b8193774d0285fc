/*
 * Builds MainActivity through its full start-up under Robolectric and checks that the three tab
 * views read VPN, Exclusions and Settings (in Russian), in that order.
 */
package ru.syrevex.vpn

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithItsThreeTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = listOf(R.id.tabVpn, R.id.tabExclusions, R.id.tabSettings).map { activity.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("VPN", "Исключения", "Настройки"), tabs)
    }
}
