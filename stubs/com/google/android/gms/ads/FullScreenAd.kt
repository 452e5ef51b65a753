// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

/**
 * What the stand-in's interstitial, rewarded interstitial and app-open ads share: the unit, the
 * content callback and a show that can happen once. (The SDK has no such public class.)
 */
abstract class FullScreenAd internal constructor(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null
        @JvmName("assignFullScreenContentCallback") set

    private var shown = false

    /** The setter under its Java name, as the SDK's Java API is called from Kotlin too. */
    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        fullScreenContentCallback = callback
    }

    /**
     * Shows the ad: shown and impression now, then on the main looper the reward (if any) and the
     * dismissal. A second show fails with code 1, "The ad has already been shown".
     */
    internal fun present(rewardListener: OnUserEarnedRewardListener?) {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                AdError(1, "The ad has already been shown.", "com.google.android.gms.ads")
            )
            return
        }
        shown = true
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        // Reward and dismissal follow on the next looper turn with nothing on screen, where the
        // SDK dismisses only once the user closes the ad.
        Handler(Looper.getMainLooper()).post {
            rewardListener?.onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem(1, "Reward"))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }
}
