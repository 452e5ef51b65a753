package app.listeners

import android.content.Intent
import android.view.View

import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences

import com.oblavel.bitbak2024.app.logging.ErrorLogger

class ShareCloseClickListener(
    val activity: ConnectedActivity,
    val kind: Int,
) : View.OnClickListener {

    /**
     * Kind 0 shares the store link; any other kind closes the activity.
     */
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // Any exception while reading the link or starting the chooser is logged instead
                // of propagating.
                try {
                    val key = AppPreferences.Key.GOOGLE_PLAY_LINK
                    // A missing or empty stored link falls back to a fixed Play Store URL.
                    val googlePlayLink: String = if (key.getString().isNullOrEmpty()) {
                        "https://play.google.com/store/apps/details?id=" + "com.example.shareapp"
                    } else {
                        key.getString()!!
                    }

                    var shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n$googlePlayLink")
                    shareIntent.type = "text/plain"
                    activity.startActivity(Intent.createChooser(shareIntent, null))
                } catch (e: Exception) {
                    ErrorLogger.logException("ConnectedActivity", "btnShare.onClick", e, "googlePlayLink")
                }
            }

            else -> {
                activity.finish()
            }
        }
    }
}
