/*
 * Starts an asynchronous OkHttp call whose outcome is handed to ConnectionCallback together with
 * the shared boolean ref, handler and timeout runnable. If starting the call throws, every branch
 * does the same recovery: it unposts the timeout runnable, picks a base URL by whether the device
 * zone is Asia/Tehran, and posts an ErrorMessage to the UI thread. Only the numeric code passed
 * differs by exception type.
 */
package app.splash.task

import android.os.Handler
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import container.AppContainer
import kotlinx.coroutines.TimeoutCancellationException
import network.ConnectionCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.TimeZone

data class ConnectionCheck(val client: OkHttpClient, val request: Request, val handler: Handler,
                                    val timeoutRunnable: Runnable,
    val activity: SplashActivity, val callbackRef: kotlin.jvm.internal.Ref.BooleanRef    ) {

    internal fun check() {
        try {
            // enqueue returns at once; failures during the request itself reach
            // ConnectionCallback, not these catch blocks.
            client.newCall(request).enqueue(ConnectionCallback(callbackRef, activity, handler, timeoutRunnable))
        } catch (exception: UnknownHostException) {
            handler.removeCallbacks(timeoutRunnable) // Remove the timeout callback
            // The first URL is chosen for any zone other than Asia/Tehran, the second for
            // Asia/Tehran; the exception type does not affect the choice.
            AppContainer.setBaseUrl( if(TimeZone.getDefault().id != "Asia/Tehran") "https://www.primary-host.example" else "https://secondary-host.example" )
            activity.runOnUiThread(ErrorMessage(activity, 2))
        } catch (exception: TimeoutCancellationException) {
            handler.removeCallbacks(timeoutRunnable) // Remove the timeout callback
            AppContainer.setBaseUrl( if(TimeZone.getDefault().id != "Asia/Tehran") "https://www.primary-host.example" else "https://secondary-host.example" )
            activity.runOnUiThread(ErrorMessage(activity, 3))
        } catch (exception: SocketTimeoutException) {
            handler.removeCallbacks(timeoutRunnable) // Remove the timeout callback
            AppContainer.setBaseUrl( if(TimeZone.getDefault().id != "Asia/Tehran") "https://www.primary-host.example" else "https://secondary-host.example" )
            activity.runOnUiThread(ErrorMessage(activity, 4))
        } catch (exception: Throwable) {
            handler.removeCallbacks(timeoutRunnable) // Remove the timeout callback
            AppContainer.setBaseUrl( if(TimeZone.getDefault().id != "Asia/Tehran") "https://www.primary-host.example" else "https://secondary-host.example" )
            activity.runOnUiThread(ErrorMessage(activity, 5))
        }
    }
}
