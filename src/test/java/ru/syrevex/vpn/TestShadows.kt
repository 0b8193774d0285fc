/*
 * Robolectric shadows that record what the app asks of Android: the VPN builder's calls, the
 * quick-settings tile's collapse intent and each WebView that loads a URL. Their records sit in
 * companion objects shared by all tests, so a test must reset them, as VpnFlowTest.reset does for
 * ShadowVpnBuilder.
 */
package ru.syrevex.vpn

import android.app.PendingIntent
import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Android's VPN interface is the system's: this records what the service asks of it. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Returned by every recorded call, so the app's chained builder calls keep reaching the real
     * builder.
     */
    @field:RealObject
    lateinit var real: VpnService.Builder

    companion object {
        /**
         * Set to false to make establish return null.
         */
        var establishes = true
        val calls = mutableListOf<String>()
    }

    private fun record(call: String): VpnService.Builder {
        calls += call
        return real
    }

    @Implementation
    fun addAddress(address: String, prefix: Int) = record("address $address/$prefix")

    @Implementation
    fun addRoute(address: String, prefix: Int) = record("route $address/$prefix")

    @Implementation
    fun addDnsServer(address: String) = record("dns $address")

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder {
        app.packageManager.getApplicationInfo(pkg, 0) // throws NameNotFoundException as Android does
        return record("disallow $pkg")
    }

    @Implementation
    fun excludeRoute(prefix: IpPrefix) = record("exclude $prefix")

    /**
     * A read-write descriptor on a new temp file gives the service a real fd without a tun device.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (establishes) ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE) else null
}

/** Adds the PendingIntent form of startActivityAndCollapse, which Robolectric leaves to the system. */
@Implements(TileService::class)
class ShadowTiles : ShadowTileService() {
    /**
     * The last PendingIntent passed, so a test can see which activity the tile opened.
     */
    var collapsedTo: PendingIntent? = null

    @Implementation
    fun startActivityAndCollapse(intent: PendingIntent) {
        collapsedTo = intent
    }
}

/** Keeps every WebView that loads a page, offscreen ones included. */
@Implements(WebView::class)
class LoadedWebViews : ShadowWebView() {
    @field:RealObject
    lateinit var view: WebView

    companion object {
        val views = mutableListOf<WebView>()
    }

    @Implementation
    override fun loadUrl(url: String) {
        views += view
        super.loadUrl(url)
    }
}
