/*
 * Checks FirebaseMessagingService by building it directly with a messaging intent whose extras
 * carry the payload, then reading the notifications posted and the token stored. The second test
 * lets MainActivity fetch the FCM token and post it to a local BackendServer. It then repeats the
 * startup against the default base URL and waits for the activity's coroutines to end.
 */
package com.oblavel.bitbak2024.app.services

import android.app.NotificationManager
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import backend.BackendServer
import com.google.firebase.messaging.FirebaseMessaging
import com.oblavel.bitbak2024.TestHost
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import container.AppContainer
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Push messages, the FCM token and its way to the backend. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {

    /** Delivers [intent] to the app's messaging service, as the system does for Firebase. */
    private fun deliver(intent: Intent) {
        // setClass gives the intent its component, so the service is resolved.
        intent.setClass(TestHost.app, FirebaseMessagingService::class.java)
        // Runs a full create, start and destroy, so each message reaches a new instance.
        Robolectric.buildService(FirebaseMessagingService::class.java, intent).create().startCommand(0, 1).destroy()
    }

    /**
     * Each pair becomes one string extra of the message intent.
     */
    private fun message(vararg data: Pair<String, String>) =
        Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } }

    @Test
    fun messageWithLinkBecomesANotificationThatOpensIt() {
        TestHost.reset()
        val notifications = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java))

        deliver(message("title" to "News"))
        assertEquals("a message without a link shows nothing", 0, notifications.allNotifications.size)

        deliver(message("link" to "https://store.example/bitbak"))
        // single() fails unless the link message posted exactly one notification.
        val notification = notifications.allNotifications.single()
        assertEquals("push_notification_channel", notification.channelId)
        val open = shadowOf(notification.contentIntent)
        assertTrue(open.isActivityIntent)
        assertEquals(Intent.ACTION_VIEW, open.savedIntent.action)
        assertEquals("https://store.example/bitbak", open.savedIntent.dataString)

        // A new-token event stores the token in preferences.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
        assertEquals("token-2", Key.FCM_TOKEN.getString())
    }

    @Test
    fun homeScreenStoresTheTokenAndSendsItToTheBackend() {
        TestHost.reset()
        // result reads the token task's value directly, so the task must already be complete.
        val token = FirebaseMessaging.getInstance().token.result
        val backend = BackendServer.start()
        try {
            AppContainer.setBaseUrl(backend.url)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Waits up to 15 s for the backend to receive a token.
            assertTrue(TestHost.await(15000) { backend.tokens.isNotEmpty() })
            assertEquals(listOf(token), backend.tokens)
            assertEquals(token, Key.FCM_TOKEN.getString())
            controller.destroy()
        } finally {
            backend.stop()
        }

        // An unreachable backend: the token stays stored, the failure is swallowed as written.
        Key.FCM_TOKEN.setString(null)
        AppContainer.setBaseUrl(System.getProperty("bitbak.baseUrl")!!)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Waits until the token is stored again and the activity's lifecycleScope has no child
        // jobs left, meaning the send has ended one way or the other.
        assertTrue(TestHost.await(15000) { Key.FCM_TOKEN.getString() != null && activity.lifecycleScope.coroutineContext[Job]!!.children.none() })
        assertEquals(token, Key.FCM_TOKEN.getString())
        // Null means the app showed no toast.
        assertNull(ShadowToast.getLatestToast())
        assertTrue(!activity.isFinishing)
        controller.destroy()
    }
}
