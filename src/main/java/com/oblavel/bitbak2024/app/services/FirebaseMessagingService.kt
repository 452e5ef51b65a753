package com.oblavel.bitbak2024.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.google.firebase.messaging.RemoteMessage
import container.AppContainer
import com.oblavel.bitbak2024.app.logging.ErrorLogger

/**
 * Turns data messages into a notification that opens their link in the Play Store app, and stores
 * each refreshed token in preferences.
 */
class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    private  var TAG: String = "FCM"


    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        try {
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(TAG, "Message data payload: " + remoteMessage.data)

            // Without a "link" entry this is null, so a later line throws and the catch logs it
            // without showing a notification.
            val appLink = remoteMessage.data["link"]

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appLink)
            intent.setPackage("com.android.vending") // Ensures only the Google Play app handles the link
            Log.e("fcm link", appLink!!)

            // Uses request code 0 with FLAG_UPDATE_CURRENT, so equal intents (same action, data
            // and package) share one PendingIntent.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Compose the notification
            val builder = NotificationCompat.Builder(this, "push_notification_channel")
            builder.setSmallIcon(R.drawable.ic_stat_name)
            builder.setContentTitle(getString(R.string.app_name))
            builder.setContentText("Click to open in Google Play")
            builder.setContentIntent(pendingIntent)
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // Each message recreates the channel, which keeps any existing one. The notification
            // ID is the clock's millis cut to 32 bits, so two messages in one millisecond share an
            // ID and the later replaces the earlier.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Check if the build version is greater than or equal to O
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels are required from Android O on
                notificationManager.createNotificationChannel(
                    NotificationChannel("push_notification_channel", "Push Notifications", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }

            // Display the notification, using the current time as a unique ID
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
        }
        } catch(e: Exception) {
            ErrorLogger.logError("FirebaseMessagingService", "onMessageReceived", e, "")
        }

    }

    // This function is called when a new token is generated
    override fun onNewToken(token: String) {
        Log.e("onNewToken", "Refreshed token: $token")

        // Store the token in shared preferences
        AppContainer.preferencesStore.setString(Key.FCM_TOKEN, token)
        Log.e("onNewToken", "Refreshed token saved in sharedpref: $token")
    }


}
