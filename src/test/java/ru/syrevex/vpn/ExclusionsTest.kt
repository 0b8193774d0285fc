package ru.syrevex.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ExclusionsTest {
    private val m = ExclusionsManager.INSTANCE
    private val allPackages = m.categories.flatMap { c -> c.items.map { it.packageName } }.toSet()

    private fun LinearLayout.header(i: Int) = getChildAt(2 * i) as LinearLayout
    private fun LinearLayout.items(i: Int) = getChildAt(2 * i + 1) as LinearLayout
    private fun LinearLayout.switch(i: Int) = getChildAt(i) as Switch

    @Test
    fun categoriesOnTheMainTab() {
        val list = openMain().also { it.click(R.id.tabExclusions) }.findViewById<LinearLayout>(R.id.layoutCategories)
        val banks = list.header(0)
        assertNotNull((banks.getChildAt(0) as ImageView).drawable)
        assertEquals("Банки и финансы", (banks.getChildAt(1) as TextView).text)
        banks.performClick()
        assertTrue(list.items(0).isShown)
        banks.performClick()
        assertFalse(list.items(0).isShown)

        assertTrue(banks.switch(4).isChecked)
        list.items(0).switch(0).isChecked = false
        assertFalse(banks.switch(4).isChecked)
        assertTrue(banks.getChildAt(2).visibility == View.VISIBLE) // "частично"
        assertFalse(m.isItemEnabled(app, "ru.sberbankmobile"))
        assertTrue(list.items(0).switch(1).isChecked)
        val itemStates = { (0 until list.items(0).childCount).map { list.items(0).switch(it).isChecked }.toSet() }
        banks.switch(4).isChecked = true
        assertEquals(setOf(true), itemStates())
        banks.switch(4).isChecked = false
        assertEquals(setOf(false), itemStates())
        assertFalse(m.isCategoryPartiallyEnabled(app, "banks"))
        assertTrue(banks.getChildAt(2).visibility == View.GONE)
    }

    @Test
    fun customDomains() {
        val main = openMain()
        val rows = main.findViewById<LinearLayout>(R.id.layoutDomainList)
        main.type(R.id.etDomain, "127.0.0.1")
        main.click(R.id.btnAddDomain)
        waitUntil { m.getExcludedDomainIPs(app) == listOf("127.0.0.1") }
        main.type(R.id.etDomain, "https://Example.com/path?q=1")
        main.click(R.id.btnAddDomain)
        assertEquals(listOf("127.0.0.1", "example.com"), m.getCustomDomains(app))
        assertEquals("example.com", ((rows.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text)
        assertEquals("Свои домены (2)", main.text(R.id.tvDomainsTitle))
        for (bad in listOf(" ", "localhost", "EXAMPLE.com")) {
            main.type(R.id.etDomain, bad)
            main.click(R.id.btnAddDomain)
        }
        assertEquals(3, ShadowToast.shownToastCount())
        (rows.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        assertEquals(listOf("example.com"), m.getCustomDomains(app))
        assertEquals(emptyList<String>(), m.getExcludedDomainIPs(app))
        assertEquals("Свои домены (1)", main.text(R.id.tvDomainsTitle))
    }

    @Test
    fun managerRules() {
        assertEquals(allPackages, m.getExcludedPackages(app)) // no stored choice: every app
        m.setCategoryEnabled(app, "services", false)
        assertFalse(m.isItemEnabled(app, "ru.beru.android")) // shared with "shopping"
        assertTrue(m.isCategoryPartiallyEnabled(app, "shopping"))
        assertFalse(m.isCategoryEnabled(app, "shopping"))
        assertFalse(m.isCategoryEnabled(app, "unknown"))
        m.categories.forEach { m.setCategoryEnabled(app, it.id, false) }
        assertFalse(m.hasAnyExclusion(app))

        assertEquals("a.ru", m.addCustomDomain(app, "  HTTP://A.ru?x "))
        assertNull(m.addCustomDomain(app, "A.RU"))
        assertTrue(m.hasAnyExclusion(app))
        assertEquals("127.0.0.1", m.addCustomDomain(app, "127.0.0.1"))
        assertTrue(m.resolveAllDomains(app))
        assertFalse(m.resolveAllDomains(app))
        assertEquals(listOf("127.0.0.1"), m.getExcludedDomainIPs(app))
        m.setDomainEnabled(app, "127.0.0.1", false)
        assertEquals(emptyList<String>(), m.getExcludedDomainIPs(app))
    }

    @Test
    fun vpnServiceLeavesOutInstalledAppsAndResolvedDomains() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ru.sberbankmobile"
            applicationInfo = ApplicationInfo().apply { packageName = "ru.sberbankmobile" }
        })
        m.addCustomDomain(app, "127.0.0.1")
        m.resolveAllDomains(app)
        ConfigManager.save(app, sampleConfig())
        ShadowVpnBuilder.calls.clear()
        val service = Robolectric.buildService(RedirectVpnService::class.java).create().startCommand(0, 1)
        assertEquals(listOf("disallow ru.sberbankmobile", "exclude 127.0.0.1/32"), ShadowVpnBuilder.calls.drop(3))
        service.destroy()
    }

    @Test
    fun exclusionsActivity() {
        val a = Robolectric.buildActivity(ExclusionsActivity::class.java).setup().get()
        val list = a.findViewById<LinearLayout>(R.id.layoutCategories)
        assertEquals(m.categories.size * 2, list.childCount)
        list.header(1).performClick()
        assertTrue(list.items(1).isShown)
        list.items(1).switch(0).isChecked = false
        assertFalse(m.isItemEnabled(app, "com.vkontakte.android"))
        assertFalse(list.header(1).switch(4).isChecked)
        list.header(1).switch(4).isChecked = true
        assertTrue(m.isCategoryEnabled(app, "social"))
        a.click(R.id.btnSettings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.click(R.id.btnBack)
        assertTrue(a.isFinishing)
    }
}
