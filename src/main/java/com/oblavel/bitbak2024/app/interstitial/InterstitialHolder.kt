/*
 * Keeps ad objects that outlive one screen and sends commands to the core service. loadAndShow
 * reads the ad unit from preferences and loads an interstitial. It stores the ad in
 * interstitialAd, marks it as activeSession and shows it. Both load and show failures reach a
 * MessageCallback built for the same activity and code.
 */
package com.oblavel.bitbak2024.app.interstitial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.ads.InterstitialShowCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import homescreen.MessageCallback

/**
 * The ads kept across screens, and the messages to the running core service.
 */
object InterstitialHolder {

    /** The cached smart interstitial: loaded by the smart splash, shown from the home screen. */
    var interstitialAd: InterstitialAd? = null

    /** Same slot as [interstitialAd]. */
    var ad by this::interstitialAd

    /** The rewarded interstitial that RewardInterstitialHolder loaded (RewardedAdHolder's slot). */
    var rewardedInterstitialAd: RewardedInterstitialAd? = null

    /**
     * The ad that [loadAndShow] has on screen, or null. While it is set MainActivity does not close
     * itself on stop; it is cleared when the ad closes (InterstitialShowCallback) or MainActivity ends.
     */
    var activeSession: InterstitialAd? = null

    /**
     * Sends [what] to the running core service: 1 asks its state, 4 stops it, 6 asks for a delay
     * measurement.
     */
    fun sendMsg(context: Context, what: Int) {
        // The command travels as the int extra "key".
        val intent = Intent(V2RayServiceManager.ACTION_SERVICE)
        intent.putExtra("key", what)
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Loads the smart disconnect interstitial and shows it on [activity] once loaded. A failure to
     * load or show is told to the user through MessageCallback([activity], [code]).
     */
    fun loadAndShow(activity: Activity, code: Int) {
        val adUnit = AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString()
        // A missing or empty ad unit ends the call quietly: nothing loads and the MessageCallback
        // is never called.
        if (adUnit.isNullOrEmpty()) {
            Log.d("InterstitialHolder", "loadAndShow($code): no smart disconnect ad unit")
            return
        }
        // One MessageCallback serves the load failure here and the show callback below, so the
        // user gets a message whichever step fails.
        val onMessage = MessageCallback(activity, code)
        InterstitialAd.load(activity, adUnit, AdManagerAdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN"),
                    "SmartDisconnectAd Loaded20.0"
                )
                // The ad goes into the shared slot before the activity check, so a loaded ad is
                // kept even when it is not shown here.
                interstitialAd = ad
                // Nothing is shown on a finishing or destroyed activity, and activeSession keeps
                // its old value.
                if (activity.isFinishing || activity.isDestroyed) return
                // The callback is attached before show so that dismissal and show errors reach
                // onMessage.
                ad.fullScreenContentCallback = InterstitialShowCallback(onMessage, code)
                // It is set before show, so MainActivity already sees an ad on screen if it stops
                // while the ad opens.
                activeSession = ad
                ad.show(activity)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Example: domain "x", code 3 and message "No fill" give "domain: x, code: 3,
                // message: No fill".
                val error = AnalyticsHelper.errorDetail("domain: ", loadAdError.domain, ", code: ", loadAdError.code, ", message: ")
                    .append(loadAdError.message).toString()
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN - Error: $error"),
                    "SmartDisconnectAd Failed20.0"
                )
                // interstitialAd keeps its previous value on a failed load.
                onMessage("Ad failed to load: ${loadAdError.message}")
            }
        })
    }
}
