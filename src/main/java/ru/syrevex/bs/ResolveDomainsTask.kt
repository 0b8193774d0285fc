package ru.syrevex.bs

internal class ResolveDomainsTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            ExclusionsManager.resolveAllDomains(activity)
        } catch (e: Throwable) {}
    }
}
