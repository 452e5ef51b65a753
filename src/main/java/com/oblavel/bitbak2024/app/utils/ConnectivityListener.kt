package com.oblavel.bitbak2024.app.utils

/** Told by ConnectivityReceiver whenever the device's connectivity changes. */
interface ConnectivityListener {
    /**
     * [isConnected] is true while a network with internet access is active. The default ignores
     * the change.
     */
    fun onNetworkConnectionChanged(isConnected: Boolean) {}
}
