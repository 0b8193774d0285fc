/*
 * Groups exclusion items under an id, a display name and an icon resource.
 */
package ru.syrevex.vpn

data class ExclusionCategory(val id: String, val name: String, val iconRes: Int, val items: List<ExclusionItem>)
