/*
 * Sends the Firebase messaging token to the server under a 10 second limit and turns each failure
 * into a log entry or a toast. The catches run from specific to general, and the last one takes
 * any Throwable. As a result the function returns normally in every case and throws nothing to the
 * launching scope.
 */
package homescreen

import android.widget.Toast
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.google.android.gms.tasks.Task
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import retrofit2.HttpException

/**
 * A null token ends in a NullPointerException that the final catch receives and logs.
 */
suspend fun sendFcmTokenToServer(activity: MainActivity, task: Task<String>, token: String?) {
    // The final catch also receives a cancellation of the calling coroutine and logs it like any
    // other failure, so cancellation does not propagate out of this function.
    try {
        // 10000 is 10,000 ms. When it expires, withTimeout cancels sendFcmToken and throws a
        // TimeoutCancellationException, which the third catch logs.
        withTimeout(10000) {
            sendFcmToken(activity, token)
        }
    } catch (e: SocketTimeoutException) {
        // Each log call passes the activity's logTag, "initFireBase" and a message naming the
        // exception type, so entries can be filtered by cause.
        ErrorLogger.logException(activity.logTag, "initFireBase", e, "lifecycleScope.launch sendFcmTokenToServer SocketTimeoutException")
    } catch (e: UnknownHostException) {
        // Only an unresolved host reaches the user, as a long toast with the no-internet message.
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(activity, activity.getString(R.string.no_success_msg_nointernet), Toast.LENGTH_LONG).show()
    } catch (e: TimeoutCancellationException) {
        // This branch is reached when the 10-second limit above runs out.
        ErrorLogger.logException(activity.logTag, "initFireBase", e, "lifecycleScope.launch sendFcmTokenToServer TimeoutCancellationException")
    } catch (ex: Throwable) {
        // Other failures are sorted by type; other I/O errors are dropped, and anything else is
        // logged.
        when (ex) {
            is UnknownHostException -> Toast.makeText(activity, activity.getString(R.string.no_success_msg_nointernet), Toast.LENGTH_LONG).show()
            is HttpException -> ErrorLogger.logException(activity.logTag, "initFireBase", ex, "lifecycleScope.launch sendFcmTokenToServer HttpException")
            is SocketTimeoutException -> ErrorLogger.logException(activity.logTag, "initFireBase", ex, "lifecycleScope.launch sendFcmTokenToServer SocketTimeoutException")
            is SocketException -> ErrorLogger.logException(activity.logTag, "initFireBase", ex, "lifecycleScope.launch sendFcmTokenToServer SocketException")
            is IOException -> {}
            else -> ErrorLogger.logException(activity.logTag, "initFireBase", ex, "lifecycleScope.launch sendFcmTokenToServer")
        }
    }
}
