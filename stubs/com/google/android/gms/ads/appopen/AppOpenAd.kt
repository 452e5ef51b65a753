// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.FullScreenAd

/** A full-screen ad shown while the app opens. */
class AppOpenAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {

    /**
     * Ignores activity and draws nothing; the SDK shows the ad over it.
     */
    fun show(activity: Activity) = present(null)

    /** Answers an app-open load. */
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        /** Loads an ad of [adUnitId]; [loadCallback] answers on the main looper. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: AppOpenAdLoadCallback) =
            AdsStandIn.answer(loadCallback) { AppOpenAd(adUnitId) }
    }
}
