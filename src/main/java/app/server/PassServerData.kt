package app.server

import com.oblavel.bitbak2024.app.dto.LocationModel

/**
 * "passServerData": a location and the index of its server were picked.
 */
class PassServerData(
    val location: LocationModel,
    val serverIndex: Int
)
