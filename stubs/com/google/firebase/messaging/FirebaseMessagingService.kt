// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's service, out of reach
// here): a started service that hands a "com.google.firebase.MESSAGING_EVENT" intent's string
// extras to onMessageReceived, and a "com.google.firebase.messaging.NEW_TOKEN" intent's "token"
// extra to onNewToken, as the real service does for messages from Google's servers.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> {
                val extras = intent.extras
                // Every string extra becomes data and other extras are dropped; the SDK's
                // RemoteMessage leaves its own reserved keys out of data.
                val data = extras?.keySet().orEmpty()
                    .mapNotNull { key -> extras?.getString(key)?.let { key to it } }
                    .toMap()
                onMessageReceived(RemoteMessage(data))
            }
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        private const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
