/*
 * Holds a single CustomServer in a plain, read-only wrapper object.
 */
package app.server

import com.oblavel.bitbak2024.app.model.CustomServer

class CustomServerHolder(
    val customServer: CustomServer
)
