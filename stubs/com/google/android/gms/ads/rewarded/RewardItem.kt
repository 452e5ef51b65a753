// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.rewarded

/** The reward a rewarded ad grants. */
class RewardItem(val amount: Int, val type: String)
