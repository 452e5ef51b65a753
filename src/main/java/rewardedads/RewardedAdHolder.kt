package rewardedads

import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder

/** The rewarded interstitial that RewardInterstitialHolder loaded. */
object RewardedAdHolder {

    /** The same slot as InterstitialHolder.rewardedInterstitialAd. */
    var rewardedInterstitialAd by InterstitialHolder::rewardedInterstitialAd
}
