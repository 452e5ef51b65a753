package com.oblavel.bitbak2024.app.dto

/**
 * A location (country) and its servers, as the backend sends it and as SELECTED_LOCATION stores it
 * in JSON. The defaults give Gson a no-argument constructor.
 */
data class LocationModel(
    val name: String = "",
    val flagUrl: String = "",
    val servers: List<ServerModel> = emptyList()
)
