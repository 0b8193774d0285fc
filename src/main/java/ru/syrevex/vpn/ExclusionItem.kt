/*
 * One excludable app by package name, with an optional domain, enabled by default.
 */
package ru.syrevex.vpn

data class ExclusionItem @JvmOverloads constructor(
    val name: String,
    val packageName: String,
    val domain: String = "",
    val defaultEnabled: Boolean = true
)
