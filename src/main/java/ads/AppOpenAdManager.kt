package ads

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import splash.SplashHolder
import java.util.Date

/**
 * Loads and shows the app-open ad of [adUnitId] over the splash screen. The loads and shows follow
 * the "perform_action" broadcasts: "admob-init" loads, "open-app-loaded" shows.
 */
class AppOpenAdManager(private val adUnitId: String) {

    var appOpenAd: AppOpenAd? = null
    var isLoadingAd = false
    var isShowingAd = false

    /** When [appOpenAd] loaded, in epoch milliseconds. */
    var loadTime = 0L

    /** Loads an ad unless one is loading or a fresh one is waiting. */
    fun loadAd(context: Context) {
        if (isLoadingAd || isAdAvailable()) return
        isLoadingAd = true
        AppOpenAd.load(context, adUnitId, AdRequest.Builder().build(), AppOpenLoadCallback(this, context))
    }

    /** A loaded ad is good for four hours. */
    fun isAdAvailable(): Boolean = appOpenAd != null && Date().time - loadTime < 4 * 3_600_000L

    /**
     * Shows the loaded ad over [activity] (the SplashActivity); when it closes, FullScreenCallback(0)
     * moves on to MainActivity. Returns false when there is no ad to show.
     */
    fun showAdIfAvailable(activity: Activity): Boolean {
        val ad = appOpenAd
        if (isShowingAd || ad == null || !isAdAvailable()) return false
        isShowingAd = true
        ad.fullScreenContentCallback = FullScreenCallback(0, this, SplashHolder(activity))
        ad.show(activity)
        return true
    }

    /**
     * Registers, on [activity], the receiver of the "perform_action" broadcasts; the caller
     * unregisters the returned receiver when the activity ends.
     */
    fun listen(activity: Activity): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getStringExtra("action")) {
                    "admob-init" -> loadAd(activity)
                    "open-app-loaded" -> showAdIfAvailable(activity)
                }
            }
        }
        ContextCompat.registerReceiver(activity, receiver, IntentFilter("perform_action"), ContextCompat.RECEIVER_NOT_EXPORTED)
        return receiver
    }
}
