package com.oblavel.bitbak2024.app.model

/**
 * A server the user can pick from the server list. [cloud] is the network it is meant for
 * ("cloud1" to "cloud4"), [ping] a text such as "123 ms", and [config] the V2Ray config (a share
 * link or JSON) that connecting to it imports. The defaults give Gson a no-argument constructor.
 */
data class CustomServer(
    val name: String = "",
    val flagUrl: String = "",
    val country: String = "",
    val cloud: String = "",
    val ping: String = "",
    val config: String = ""
)
