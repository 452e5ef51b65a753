package com.oblavel.bitbak2024.app.v2ray.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import libv2ray.Libv2ray
import servers.ServerListManager
import java.util.Locale

/**
 * The VPN: on start it runs the core for the server selected in ServerListManager and opens the
 * tunnel, then answers the screens' messages (1 state, 4 stop, 6 delay measurement; others are
 * ignored). While up it publishes the traffic speed every second, and CONNECTION_STATUS is false
 * (the screens read it as "connected"; true again once the tunnel closes).
 */
class V2RayVpnService : VpnService() {
    private val tag = "V2RayVpnService"
    private val point get() = V2RayServiceManager.v2rayPoint
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private var tunnel: ParcelFileDescriptor? = null

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                V2RayServiceManager.MSG_REGISTER_CLIENT -> reply(
                    if (point.isRunning) V2RayServiceManager.MSG_STATE_RUNNING
                    else V2RayServiceManager.MSG_STATE_NOT_RUNNING
                )
                V2RayServiceManager.MSG_STATE_STOP -> stopVpn(byItself = false)
                V2RayServiceManager.MSG_MEASURE_DELAY -> scope.launch {
                    val delay = if (point.isRunning) point.measureDelay()
                    else ServerListManager.getSelectedConfig()?.let { Libv2ray.measureOutboundDelay(it) } ?: -1L
                    reply(V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, delay.toString())
                }
            }
        }
    }

    /** Publishes the speed since the last tick as "↓ 1.2 KB/s" / "↑ 0 B/s" once a second. */
    private val speedTicker = object : Runnable {
        override fun run() {
            if (!point.isRunning) return
            val intent = Intent("rob2vpnPublishDownloadUploadSpeedIntentFilter").setPackage(packageName)
            intent.putExtra("downloadSpeedText", "↓ " + formatSpeed(point.queryStats("proxy", "downlink")))
            intent.putExtra("uploadSpeedText", "↑ " + formatSpeed(point.queryStats("proxy", "uplink")))
            sendBroadcast(intent)
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        point.protector = { socket ->
            // protect() needs the platform's socket internals, which a plain JVM lacks.
            try {
                protect(socket)
            } catch (e: Throwable) {
                false
            }
        }
        ContextCompat.registerReceiver(
            this, msgReceiver, IntentFilter(V2RayServiceManager.ACTION_SERVICE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while connected switches to the server selected now.
        if (point.isRunning) {
            closeTunnel()
        }
        startVpn()
        return START_NOT_STICKY
    }

    /** The user or another VPN app took the VPN away. */
    override fun onRevoke() {
        stopVpn(byItself = true)
    }

    override fun onDestroy() {
        if (point.isRunning) {
            closeTunnel()
            reply(V2RayServiceManager.MSG_STOPPED_BY_ITSELF)
        }
        point.protector = null
        unregisterReceiver(msgReceiver)
        scope.cancel()
        super.onDestroy()
    }

    private fun startVpn() {
        val config = ServerListManager.getSelectedConfig()
        if (config == null) {
            startFailed("No server selected")
            return
        }
        try {
            point.runLoop(config)
        } catch (e: Exception) {
            startFailed("The core did not start: ${e.message}")
            return
        }
        // establish() gives null when the user has not consented, and may fail where the host
        // has no TUN device.
        tunnel = try {
            Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress("10.10.14.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .establish()
        } catch (e: Exception) {
            Log.e(tag, "establish", e)
            null
        }
        if (tunnel == null) {
            point.stopLoop()
            startFailed("The tunnel could not be established")
            return
        }
        AppPreferences.Key.CONNECTION_STATUS.setBoolean(false)
        reply(V2RayServiceManager.MSG_STATE_START_SUCCESS)
        sendBroadcast(Intent("rob2vpnStartV2rayServiceAndShowNotificationIntentFilter").setPackage(packageName))
        handler.removeCallbacks(speedTicker)
        handler.post(speedTicker)
    }

    private fun startFailed(reason: String) {
        Log.e(tag, reason)
        reply(V2RayServiceManager.MSG_STATE_START_FAILURE, reason)
        stopSelf()
    }

    private fun stopVpn(byItself: Boolean) {
        closeTunnel()
        reply(
            if (byItself) V2RayServiceManager.MSG_STOPPED_BY_ITSELF
            else V2RayServiceManager.MSG_STATE_STOP_SUCCESS
        )
        stopSelf()
    }

    private fun closeTunnel() {
        handler.removeCallbacks(speedTicker)
        point.stopLoop()
        AppPreferences.Key.CONNECTION_STATUS.setBoolean(true)
        try {
            tunnel?.close()
        } catch (e: Exception) {
            Log.e(tag, "close", e)
        }
        tunnel = null
    }

    private fun reply(key: Int, content: String? = null) {
        V2RayServiceManager.sendToActivity(this, key, content)
    }

    private fun formatSpeed(bytesPerSecond: Long): String = when {
        bytesPerSecond >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1048576.0)
        bytesPerSecond >= 1024L -> String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0)
        else -> "$bytesPerSecond B/s"
    }
}
