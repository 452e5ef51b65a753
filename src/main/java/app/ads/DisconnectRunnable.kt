/*
 * Drives the disconnect sequence as posted steps, selected by mode. Mode 0 broadcasts the stop
 * intent and, two seconds later on the main thread, runs the default mode. The default mode
 * requests the rewarded interstitial if it is enabled and configured, otherwise the interstitial,
 * and otherwise finishes the disconnect at once. The load callbacks then store the ad and call
 * finishDisconnect. Mode 1 only calls finishDisconnect.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

// mode 0: stop the service and schedule the ad load, 1: finish, else: load the disconnect ad
class DisconnectRunnable(
    private val activity: DisConnectingActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val stopV2rayServiceAndDisconnectIntent =
                    Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
                activity.sendBroadcast(stopV2rayServiceAndDisconnectIntent)

                // The ad request waits 2000 ms after the broadcast and is posted to the main
                // looper, so it runs on the UI thread whatever thread ran this step.
                Handler(Looper.getMainLooper()).postDelayed(
                    DisconnectRunnable(activity, 2),
                    2000L
                )
            }

            1 -> {
                activity.finishDisconnect()
            }

            else -> {
                // The rewarded ad is preferred. The plain interstitial is requested only when the
                // rewarded one is disabled or has no unit ID, not when its load fails.
                if (Key.REW_INT_DIS_ACTIVE.getBoolean() && Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString() != null) {
                    val adRequest = AdManagerAdRequest.Builder().build()
                    RewardedInterstitialAd.load(
                        activity,
                        Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString()!!,
                        adRequest,
                        RewardedLoadCallback(activity, 0)
                    )
                    val bundle = Bundle()
                    bundle.putString("label", "RewardedInterstitialDisconnect")
                    bundle.putString("detail", "WithoutVPN")
                    // This logs that the request was issued; the load callback logs the outcome.
                    AnalyticsHelper.logEvent(bundle, "RewIntDisReqload20.0")
                } else if (Key.INT_DIS_ACTIVE.getBoolean() && Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {
                    val adRequest = AdManagerAdRequest.Builder().build()
                    InterstitialAd.load(
                        activity,
                        Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString()!!,
                        adRequest,
                        DisconnectInterstitialLoadCallback(activity, 0)
                    )
                    val bundle = Bundle()
                    bundle.putString("label", "InterstitialDisconnect")
                    bundle.putString("detail", "WithoutVPN")
                    AnalyticsHelper.logEvent(bundle, "IntDisReqload20.0")
                } else {
                    // With no ad to request, the disconnect finishes without waiting for any
                    // callback.
                    activity.finishDisconnect()
                }
            }
        }
    }
}
