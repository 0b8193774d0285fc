/*
 * A background job that resolves all exclusion domains through ExclusionsManager; any Throwable it
 * throws is caught and dropped.
 */
package ru.syrevex.bs

import ru.syrevex.vpn.ExclusionsManager
import ru.syrevex.vpn.MainActivity

internal class ResolveDomainsTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            ExclusionsManager.INSTANCE.resolveAllDomains(activity)
        } catch (e: Throwable) {}
    }
}
