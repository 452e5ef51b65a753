package com.oblavel.bitbak2024.app.v2ray.service

import com.google.android.gms.ads.rewarded.RewardItem
import com.oblavel.bitbak2024.app.ui.home.MainActivity

/**
 * The reward of the rewarded interstitial shown from the reward dialog (kind 2): MainActivity
 * grants it as for its own rewarded ad.
 */
class RewardGrantCallback(private val activity: MainActivity, private val kind: Int) : (RewardItem) -> Unit {

    override fun invoke(rewardItem: RewardItem) {
        activity.onUserEarnedReward(rewardItem)
    }
}
