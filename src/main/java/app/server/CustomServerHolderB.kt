package app.server

import com.oblavel.bitbak2024.app.dto.LocationModel

/**
 * "passServerData": a location and the index of its server were picked.
 */
class CustomServerHolderB(
    val location: LocationModel,
    val serverIndex: Int
)
