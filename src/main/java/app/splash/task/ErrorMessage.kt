/*
 * Reports a failed backend call on the splash as a Runnable: it maps the code to a string
 * resource, hides the progress bar and shows a long toast.
 */
package app.splash.task

import android.view.View
import android.widget.Toast
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity

/**
 * Shows why the splash cannot reach the backend: 2 no internet (unknown host), 3 and 4 a timeout,
 * 5 (and any other code) another error. The progress bar stops.
 */
class ErrorMessage(val activity: SplashActivity, val code: Int) : Runnable {
    override fun run() {
        val message = when (code) {
            2 -> R.string.splash_no_internet
            3, 4 -> R.string.PoorConnection
            else -> R.string.ConnectionError
        }
        // While the binding is null the bar is left as it is, but the toast below still shows.
        activity.binding?.progressBar?.visibility = View.GONE
        Toast.makeText(activity, activity.getString(message), Toast.LENGTH_LONG).show()
    }
}
