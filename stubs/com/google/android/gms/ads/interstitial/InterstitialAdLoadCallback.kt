// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.AdLoadCallback

/** Answers an interstitial load. */
abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
