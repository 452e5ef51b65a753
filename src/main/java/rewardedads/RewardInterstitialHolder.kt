/*
 * Loads a rewarded interstitial through the Google Mobile Ads SDK and leaves the result in
 * InterstitialHolder's shared slot, which RewardedAdHolder exposes to the code that shows it. Each
 * outcome is logged to analytics under a fixed label and event name. On success the full-screen
 * callback is attached before the ad is published, so whoever takes the ad from the slot gets one
 * already wired to report back.
 */
package rewardedads

import ads.FullScreenCallback
import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.app.callback.BooleanCallback
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder

/** Loads the rewarded interstitial that RewardedAdHolder keeps until it is shown. */
object RewardInterstitialHolder {

    /**
     * Loads a rewarded interstitial of [adUnit] into the shared slot; its FullScreenCallback(1)
     * answers [callback] with true once it shows. A failed load leaves the slot empty.
     */
    fun load(context: Context, adUnit: String, callback: BooleanCallback) {
        // Each call starts a new request, and its answer overwrites the slot whatever an earlier
        // call left there.
        RewardedInterstitialAd.load(context, adUnit, AdManagerAdRequest.Builder().build(), object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "#from AdManager#"),
                    "RewIntDisAdLoaded20.0"
                )
                // The callback is set before the ad enters the slot, so no reader can take an ad
                // that lacks it.
                ad.fullScreenContentCallback = FullScreenCallback(1, context, callback)
                InterstitialHolder.rewardedInterstitialAd = ad
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Domain, code and message are joined into one string, which becomes the detail of
                // the failure event.
                val error = AnalyticsHelper.errorDetail("domain: ", loadAdError.domain, ", code: ", loadAdError.code, ", message: ")
                    .append(loadAdError.message).toString()
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "#from AdManager# - Error : $error"),
                    "RewIntDisAdFailedToLoad20.0"
                )
                // A failed load clears the slot, so an ad left unshown by an earlier load is
                // dropped rather than kept.
                InterstitialHolder.rewardedInterstitialAd = null
            }
        })
    }
}
