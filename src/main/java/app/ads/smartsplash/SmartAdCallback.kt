/*
 * Reacts to full-screen interstitial events, with mode choosing between two ads: mode 0 handles
 * the ad held in interstitialAd and InterstitialHolder, and any other mode handles the one in
 * smartInterstitialAd (SmartAdLoadCallback attaches it with mode 1). Every event is logged through
 * AnalyticsHelper or FirebaseAnalytics. Dismissal and failed shows also release the ad reference,
 * except a failed show with error code 1 in the non-zero mode, and in the non-zero mode they then
 * move the splash on through goNext.
 */
package app.ads.smartsplash

import android.os.Bundle
import android.util.Log
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import app.server.StartSMDAction
import app.server.EventRelay
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import appcontext.AppContext
import container.AppContainer
import com.oblavel.bitbak2024.app.logging.ErrorLogger

class SmartAdCallback(
    val activity: SecondSplashActivity,
    val mode: Int,
) : FullScreenContentCallback() {

    /**
     * Only logs the click; mode 0 uses its own event name and any other mode uses the shared one.
     */
    override fun onAdClicked() {
        when (mode) {
            0 -> {
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdClicked20.0")
            }
            else -> {
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "20.0")
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        val splash = activity
        when (mode) {
            0 -> {
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                FirebaseAnalytics.getInstance(AppContext.get()).logEvent("IntConAdDismissedFullScreenContent20.0", bundle)
                // Clears the showing state and both references before publishing StartSMDAction, so
                // listeners never see this ad as still held.
                AppContainer.setAdShowing(false)
                splash.interstitialAd = null
                InterstitialHolder.ad = null
                val event = StartSMDAction()
                EventRelay.subject.onNext(event)
            }
            else -> {
                // Marks the splash as having an ad response, then clears smartInterstitialAd
                // before goNext, so goNext runs with no smart ad held.
                splash.adResponded = true
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "20.0")
                splash.smartInterstitialAd = null
                Log.d("SS_AD_UNIT", "onAdDismissedFullScreenContent -> null")
                splash.goNext()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        val splash = activity
        when (mode) {
            0 -> {
                val error = "ByVPN - Error: " + AnalyticsHelper.detailBuilder("domain: ", adError.domain, ", code: ", adError.code, ", message: ").append(adError.message).toString()
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", error)
                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToShowFullScreenContent20.0")
                // Same release as dismissal, but no StartSMDAction is published after a failed show.
                splash.interstitialAd = null
                InterstitialHolder.ad = null
                AppContainer.setAdShowing(false)
            }
            else -> {
                // adResponded is set before the try, so it stays set even if logging or goNext
                // throws.
                splash.adResponded = true
                try {
                    // Example: domain "d", code 3 and message "m" give the detail "ByVPN - Error:
                    // domain: d, code: 3, message: m".
                    val error = "domain: " + adError.domain + ", code: " + adError.code + ", message: " + adError.message
                    val detail = "ByVPN - Error: $error"
                    val bundle = Bundle()
                    bundle.putString("label", "Interstitial")
                    bundle.putString("detail", detail)
                    FirebaseAnalytics.getInstance(AppContext.get()).logEvent("20.0", bundle)
                    // The ad is dropped and the splash advanced only when the code is not 1; with
                    // code 1, smartInterstitialAd stays set and goNext is not called from here.
                    if (adError.code != 1) {
                        splash.smartInterstitialAd = null
                        Log.d("SS_AD_UNIT", "onAdFailedToShowFullScreenContent -> null")
                        splash.goNext()
                    }
                } catch (e: Exception) {
                    // Any exception from logging or goNext is logged under the splash's tag and
                    // does not propagate out of the SDK callback.
                    ErrorLogger.log(splash.tag, "loadInterstitialConnectByVPN", e, "onAdFailedToShowFullScreenContent handling")
                }
            }
        }
    }

    override fun onAdImpression() {
        when (mode) {
            0 -> {
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdImpression20.0")
            }
            else -> {
                // Only the non-zero mode sets adResponded on impression, and it logs under a
                // different event name than mode 0.
                activity.adResponded = true
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "Interstitial20.0")
            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (mode) {
            0 -> {
                val bundle = AnalyticsHelper.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdShowedFullScreenContent20.0")
            }
            else -> {
                val splash = activity
                // The non-zero mode reports the show through logAdShown with the label "smart".
                splash.adResponded = true
                AnalyticsHelper.logAdShown(splash, "smart")
            }
        }
    }
}
