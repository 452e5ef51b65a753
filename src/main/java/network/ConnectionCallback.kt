/*
 * Settles the splash's backend reachability check exactly once, between OkHttp's answer and a
 * separate timeout runnable. OkHttp calls back on its own threads, so each outcome is posted to
 * the handler, and settle then runs on the main thread, where the shared flag needs no lock. The
 * first outcome cancels the pending timeout and acts, and any later one does nothing. A success
 * launches SplashDelayTask in the activity's lifecycle scope, and a failure maps the exception to
 * a code and calls fail.
 */
package network

import android.os.Handler
import androidx.lifecycle.lifecycleScope
import app.splash.task.ErrorMessage
import app.splash.task.SplashDelayTask
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import container.AppContainer
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * The answer to ConnectionCheck's request. Any HTTP answer means the backend is reachable, so the
 * splash goes on to fetch its settings (SplashDelayTask); a failure shows ErrorMessage like
 * ConnectionCheck's own failures. [settled] is shared with the timeout: the first to set it wins.
 */
class ConnectionCallback(
    val settled: Ref.BooleanRef,
    val activity: SplashActivity,
    val handler: Handler,
    val timeoutRunnable: Runnable,
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // The body is never read; closing the response releases its connection back to OkHttp.
        response.close()
        handler.post {
            if (settle()) {
                activity.lifecycleScope.launch { SplashDelayTask(activity).run() }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        handler.post {
            if (settle()) {
                // A DNS failure gives 2, a socket timeout gives 4 and any other IOException gives
                // 5. Code 3 is left for the timeout runnable.
                fail(activity, when (e) {
                    is UnknownHostException -> 2
                    is SocketTimeoutException -> 4
                    else -> 5
                })
            }
        }
    }

    /** Runs on the main thread; false when the timeout came first. */
    private fun settle(): Boolean {
        if (settled.element) return false
        settled.element = true
        // Removing the pending timeout keeps it from firing after this result is in.
        handler.removeCallbacks(timeoutRunnable)
        return true
    }

    companion object {
        /**
         * What ConnectionCheck does on each failure (code [code] as it names them, 3 the timeout):
         * switches the base URL by time zone and shows ErrorMessage. Runs on the main thread.
         */
        fun fail(activity: SplashActivity, code: Int) {
            // Every failure picks the base URL again from the device's default time zone id, so
            // the URL is already switched by the time ErrorMessage runs.
            AppContainer.setBaseUrl( if(TimeZone.getDefault().id != "Asia/Tehran") "https://www.primary-host.example" else "https://secondary-host.example" )
            ErrorMessage(activity, code).run()
        }
    }
}
