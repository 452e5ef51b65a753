package com.oblavel.bitbak2024.app.v2ray.service

import android.content.Context
import android.content.Intent
import libv2ray.V2RayPoint

/**
 * The app's one V2Ray core and the messages between the screens and the VPN service. Screens send
 * "key" codes on [ACTION_SERVICE] (1 state, 4 stop, 6 measure the delay); the services answer on
 * [ACTION_ACTIVITY] with the MSG_ codes below, a result in "content".
 */
object V2RayServiceManager {
    const val ACTION_SERVICE = "com.robvpn.robvpn2024.action.service"
    const val ACTION_ACTIVITY = "com.robvpn.robvpn2024.action.activity"

    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_MEASURE_DELAY = 6

    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_MEASURE_DELAY_SUCCESS = 61
    /** A server's test result: "content" is the guid, "delay" its delay in ms. */
    const val MSG_TEST_RESULT = 71
    /** The tunnel went down without a stop request (revoked or killed). */
    const val MSG_STOPPED_BY_ITSELF = 9994

    val v2rayPoint = V2RayPoint()

    /** Starts the VPN service, which connects to the server selected in ServerListManager. */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    /** Sends [key] (and [content], when given) to the screens on [ACTION_ACTIVITY]. */
    fun sendToActivity(context: Context, key: Int, content: String? = null, delay: Long? = null) {
        val intent = Intent(ACTION_ACTIVITY).setPackage(context.packageName).putExtra("key", key)
        content?.let { intent.putExtra("content", it) }
        delay?.let { intent.putExtra("delay", it) }
        context.sendBroadcast(intent)
    }
}
