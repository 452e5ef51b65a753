/*
 * Receives the result of an interstitial load for the connecting screen. activityId splits it into
 * the by-VPN flow (0) and every other id, logged as without VPN. Each outcome logs an analytics
 * event and then stores the result in the activity's interstitialAd, which the click listeners
 * check before showing an ad. A loaded ad gets an InterstitialShowCallback with id 0 or 1 to
 * match, and the screen moves to ready-to-connect.
 */
package app.ads

import android.os.Bundle
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(private val activity: ConnectingActivity,
                               private val activityId: Int): InterstitialAdLoadCallback() {

    /**
     * A failure clears interstitialAd, so the click listeners fall back to broadcasts. Id 0 hands
     * over to handleConnectResult; other ids mark the activity connected and show
     * ready-to-connect.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (activityId) {
            0 -> {
                val error = "domain: ${adError.domain}, code: ${adError.code}, " + "message: ${adError.message}"
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString(
                    "detail",
                    "ByVPN - Error: $error"
                )

                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToLoad20.0")

                activity.interstitialAd = null
                activity.handleConnectResult()
            }

            else -> {
                val error = "domain: ${adError.domain}, code: ${adError.code}, " + "message: ${adError.message}"
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString(
                    "detail",
                    "WithOutVPN - Error:$error"
                )

                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToLoad20.0")

                activity.interstitialAd = null
                activity.connected = true
                activity.showReadyToConnect()
            }
        }

    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        when (activityId) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")

                AnalyticsHelper.logEvent(bundle, "IntConAdLoaded20.0")

                activity.interstitialAd = interstitialAd
                // Events from showing the ad, such as dismiss or failure, go to this callback and
                // reach the activity through it.
                interstitialAd.fullScreenContentCallback =
                    InterstitialShowCallback(activity, 0)

                activity.showReadyToConnect()
            }

            else -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "WithOutVPN")

                AnalyticsHelper.logEvent(bundle, "IntConAdLoaded20.0")

                activity.interstitialAd = interstitialAd
                interstitialAd.fullScreenContentCallback =
                    InterstitialShowCallback(activity, 1)

                activity.showReadyToConnect()
            }
        }
    }
}
