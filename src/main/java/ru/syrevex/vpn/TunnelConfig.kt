package ru.syrevex.vpn

/**
 * The stored tunnel settings; GoConfig is its JSON form.
 */
data class TunnelConfig(
    val id: Int,
    val name: String,
    val server: String,
    val password: String,
    val vkLinks: String,
    val clientIp: String,
    val enabled: Boolean
)
