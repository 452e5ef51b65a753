package com.oblavel.bitbak2024.app.dto

/**
 * One server of a location. [address] is the V2Ray config it connects with (a share link or JSON).
 */
data class ServerModel(
    val name: String = "",
    val address: String = ""
)
