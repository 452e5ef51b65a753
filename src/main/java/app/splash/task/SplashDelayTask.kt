/*
 * Runs FetchAdvertiseInfo inside withTimeout, so both the request and AdvertiseResponseHandler's
 * work, including showing the dialog or navigating, must finish within the limit. run only
 * delegates to fetchWithTimeout. Failures are sorted by catch order: specific network and timeout
 * types first, then a Throwable catch that lets cancellation through.
 */
package app.splash.task

import android.widget.Toast
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Fetches advertise info during the splash screen within a 10-second limit. Every failure ends in
 * the same not_connect toast without navigating; a cancellation of the caller goes on to it.
 */
data class SplashDelayTask(val activity: SplashActivity) {
suspend fun run(){
    fetchWithTimeout()
}
    private suspend fun fetchWithTimeout(){
        try {
            // 10000 ms is 10 s; on expiry the block is cancelled at its next suspension point and
            // TimeoutCancellationException is thrown here.
            withTimeout(10000) { // Ensure this block completes or cancels after 10 seconds
                FetchAdvertiseInfo(activity).fetch()
            }
        } catch (exception: UnknownHostException) {
            Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
        } catch (exception: TimeoutCancellationException) {
            // Handle the timeout case here
            Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
        } catch (exception: SocketTimeoutException) {
            Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
        } catch (exception: Throwable) {
            // TimeoutCancellationException is itself a CancellationException, so its catch must
            // stay above; reaching here it would be rethrown instead of toasted.
            if (exception is CancellationException) throw exception
            // Every branch shows the same toast; only types not caught above, such as
            // HttpException or another IOException, get this far.
            when (exception) {
                is UnknownHostException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                is HttpException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                is IOException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                is SocketTimeoutException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                is IllegalStateException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                is SocketException -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                else -> Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
            }
        }
    }
}
