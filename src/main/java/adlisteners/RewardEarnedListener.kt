/*
 * An ads SDK reward listener that passes each RewardItem unchanged to the callback lambda, with no
 * checks or state of its own.
 */
package adlisteners

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

/** Hands the reward of a rewarded ad to [callback]; [kind] names the caller (4: the reward dialog). */
class RewardEarnedListener(
    private val callback: (RewardItem) -> Unit,
    private val kind: Int
) : OnUserEarnedRewardListener {

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        callback(rewardItem)
    }
}
