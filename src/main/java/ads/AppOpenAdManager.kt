/*
 * Holds one app-open ad and the flags around it, driven by broadcasts: listen registers a receiver
 * that calls loadAd on "admob-init" and showAdIfAvailable on "open-app-loaded". loadAd starts a
 * request only when none is running and no ad under four hours old is held, and the load callback
 * is given this manager. showAdIfAvailable hands the ad a FullScreenCallback that wraps the splash
 * activity and then shows it.
 */
package ads

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import splash.SplashHolder
import java.util.Date

/**
 * Loads and shows the app-open ad (APP_OPEN_AD_UNIT) over the splash screen. The loads and shows
 * follow the "perform_action" broadcasts: "admob-init" loads, "open-app-loaded" shows.
 */
class AppOpenAdManager {

    /**
     * Nothing in this class clears isLoadingAd or isShowingAd; while either is true, loadAd or
     * showAdIfAvailable returns at once.
     */
    var appOpenAd: AppOpenAd? = null
    var isLoadingAd = false
    var isShowingAd = false

    /** When [appOpenAd] loaded, in epoch milliseconds. */
    var loadTime = 0L

    /** Loads an ad unless one is loading, a fresh one is waiting or the backend named no unit. */
    fun loadAd(context: Context) {
        val adUnitId = AppPreferences.Key.APP_OPEN_AD_UNIT.getString()
        if (isLoadingAd || isAdAvailable() || adUnitId == null) return
        // Set before the request, so a repeated "admob-init" during the load starts no second one.
        isLoadingAd = true
        AppOpenAd.load(context, adUnitId, AdRequest.Builder().build(), AppOpenLoadCallback(this, context))
    }

    /** A loaded ad is good for four hours. */
    fun isAdAvailable(): Boolean = appOpenAd != null && Date().time - loadTime < 4 * 3_600_000L

    /**
     * Shows the loaded ad over [activity] (the SplashActivity); when it closes, FullScreenCallback(0)
     * moves on to MainActivity. Returns false when there is no ad to show or the splash has already
     * moved on.
     */
    fun showAdIfAvailable(activity: Activity): Boolean {
        val ad = appOpenAd
        // An expired ad counts as absent: one loaded 14,400,000 ms (4 × 3,600,000) ago or earlier
        // fails isAdAvailable.
        if (isShowingAd || ad == null || !isAdAvailable() || activity.isFinishing) return false
        isShowingAd = true
        // The callback is attached before show, so it is in place for every full-screen event of
        // this ad.
        ad.fullScreenContentCallback = FullScreenCallback(0, this, SplashHolder(activity))
        ad.show(activity)
        return true
    }

    /**
     * Registers, on [activity], the receiver of the "perform_action" broadcasts, until the activity
     * is destroyed.
     */
    fun listen(activity: ComponentActivity) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getStringExtra("action")) {
                    "admob-init" -> loadAd(activity)
                    "open-app-loaded" -> showAdIfAvailable(activity)
                }
            }
        }
        // The receiver is not exported, and the broadcasts carry this app's package, so only
        // in-app broadcasts reach it; calling listen twice registers two receivers.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter("perform_action"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregistering on ON_DESTROY means a destroyed activity is no longer used for loads or
        // shows.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) activity.unregisterReceiver(receiver)
        })
    }
}
