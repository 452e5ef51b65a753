package com.oblavel.bitbak2024.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Receives "android.net.conn.CONNECTIVITY_CHANGE" and tells [listener] whether a network with
 * internet access is active.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = connMgr.activeNetwork?.let { connMgr.getNetworkCapabilities(it) }
        listener?.onNetworkConnectionChanged(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
    }

    companion object {
        /** The screen to tell; MainActivity sets itself in onResume. */
        var listener: ConnectivityListener? = null
    }
}
