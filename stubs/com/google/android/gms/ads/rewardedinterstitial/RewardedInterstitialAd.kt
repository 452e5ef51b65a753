// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

/** A full-screen interstitial ad that grants a reward. */
class RewardedInterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {

    /** Shows the ad; [listener] hears of the reward before the ad is dismissed. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    /**
     * Context and adRequest go unused; only AdsStandIn.fill decides a fill, where the SDK asks its
     * servers.
     */
    companion object {
        /** Loads an ad of [adUnitId]; [loadCallback] answers on the main looper. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedInterstitialAdLoadCallback) =
            AdsStandIn.answer(loadCallback) { RewardedInterstitialAd(adUnitId) }
    }
}
