/*
 * Receives the result of loading the smart interstitial for SecondSplashActivity. On success it
 * stores the ad in smartInterstitialAd, attaches SmartAdCallback in mode 1 and sets loadedFlag. On
 * failure it clears the ad and posts SplashRunnable branch 2 on the main thread after a delay,
 * handing it the same loadedFlag. Both paths set adResponded and may start
 * loadDisconnectInterstitial when the preference checks pass.
 */
package app.ads.smartsplash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.internal.Ref
import appcontext.AppContext
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import tasks.SplashRunnable

class SmartAdLoadCallback(
    val activity: SecondSplashActivity,
    val loadedFlag: Ref.BooleanRef,
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        activity.adResponded = true
        try {
            val error = "domain: " + adError.domain + ", code: " + adError.code + ", message: " + adError.message
            val detail = "ByVPN - Error: $error"
            val bundle = Bundle()
            bundle.putString("label", "Interstitial")
            bundle.putString("detail", detail)
            FirebaseAnalytics.getInstance(AppContext.get()).logEvent("20.0", bundle)
            activity.smartInterstitialAd = null
            // Retry sooner when the smart ads are loaded together
            val delay = if (AppPreferences.Key.LOAD_SMART_TOGETHER.getBoolean()) 3000L else 7000L
            // Example: with LOAD_SMART_TOGETHER true the runnable runs after 3000 ms, otherwise
            // after 7000 ms. Posting to the main looper puts it on the UI thread, whichever thread
            // delivered this callback.
            Handler(Looper.getMainLooper()).postDelayed(SplashRunnable(2, activity, loadedFlag), delay)
            // The disconnect ad loads only when smart ads are not loaded together, a disconnect
            // unit is set, the feature is active and the launch count has reached the interval.
            // For example, a count of 5 with an interval of 3 loads it, and a count of 2 does not.
            if (!AppPreferences.Key.LOAD_SMART_TOGETHER.getBoolean() &&
                AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() != null &&
                AppPreferences.Key.INT_SMART_DISCONNECT_ACTIVE.getBoolean() &&
                AppPreferences.Key.APP_LAUNCH_COUNT.getInt() >= AppPreferences.Key.INT_SMART_DISCONNECT_INTERVAL.getInt()
            ) {
                activity.loadDisconnectInterstitial()
            }
        } catch (e: Exception) {
            // If anything throws before postDelayed, no SplashRunnable is scheduled; adResponded
            // was already set outside the try.
            ErrorLogger.log(activity.tag, "loadInterstitialConnectByVPN", e, "onAdFailedToLoad handling")
        }
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        try {
            activity.adResponded = true
            // Same four-part check as in onAdFailedToLoad, run before the ad is stored.
            if (!AppPreferences.Key.LOAD_SMART_TOGETHER.getBoolean() && AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() != null &&
                AppPreferences.Key.INT_SMART_DISCONNECT_ACTIVE.getBoolean() && AppPreferences.Key.APP_LAUNCH_COUNT.getInt() >= AppPreferences.Key.INT_SMART_DISCONNECT_INTERVAL.getInt()) {
                activity.loadDisconnectInterstitial()
            }
            val bundle = Bundle()
            bundle.putString("label", "Interstitial")
            bundle.putString("detail", "ByVPN")
            FirebaseAnalytics.getInstance(AppContext.get()).logEvent("20.0", bundle)
            // The ad is stored and its callback attached before loadedFlag is set, so code that
            // sees the flag true finds smartInterstitialAd already set.
            activity.smartInterstitialAd = ad
            ad.setFullScreenContentCallback(SmartAdCallback(activity, 1))
            loadedFlag.element = true
        } catch (e: Exception) {
            ErrorLogger.log(activity.tag, "loadInterstitialConnectByVPN", e, "onAdLoaded handling")
        }
    }
}
