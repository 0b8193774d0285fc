/*
 * Gson-mapped connection settings where each property reads the JSON key named in its
 * SerializedName, so Kotlin names can differ from the wire format.
 */
package ru.syrevex.vpn

import com.google.gson.annotations.SerializedName

data class GoConfig(
    @SerializedName("v")
    val v: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("server")
    val server: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("vk_links")
    val vkLinks: String,
    @SerializedName("client_ip")
    val clientIp: String,
    @SerializedName("obfs")
    val obfs: Boolean
)
