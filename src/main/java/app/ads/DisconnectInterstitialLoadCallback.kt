/*
 * Handles the result of an interstitial load for the screen that mode selects. On the disconnect
 * screen the ad, or null after a failure, goes into interstitialAd, and finishDisconnect always
 * runs, so the disconnect never waits on the ad. On the second splash the ad is kept on the
 * activity and in InterstitialHolder with a SmartAdCallback, unless skipAd is set, in which case
 * both places are cleared. Each outcome other than a skipped one logs an analytics event, and
 * failures carry the error's domain, code and message.
 */
package app.ads

import androidx.appcompat.app.AppCompatActivity
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import app.ads.smartsplash.SmartAdCallback
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

// mode 0: disconnect screen, else: second splash screen
class DisconnectInterstitialLoadCallback(
    private val activity: AppCompatActivity,
    private val mode: Int
) : InterstitialAdLoadCallback() {
    /**
     * Mode 0 requires a DisConnectingActivity and any other mode a SecondSplashActivity. A
     * different activity type throws on the cast.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (mode) {
            0 -> {
                // The label and event name keep this disconnect-screen failure apart from the
                // second-splash failure event.
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "WithoutVPN - Error:" + AnalyticsHelper.errorDetail("domain: ", adError.domain, ", code: ", adError.code, ", message: ").append(adError.message).toString()),
                    "IntDisAdFailedToLoad20.0"
                )
                (activity as DisConnectingActivity).interstitialAd = null
                // A failed load still finishes the disconnect step. DisconnectClickListener then
                // finds no ad and just finishes.
                activity.finishDisconnect()
            }

            else -> {
                // With skipAd set, nothing is logged. Both the activity field and the shared
                // holder are cleared on either path.
                if ((activity as SecondSplashActivity).skipAd) {
                    activity.interstitialAd = null
                    InterstitialHolder.interstitialAd = null
                } else {
                    AnalyticsHelper.logEvent(
                        AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN - Error: " + AnalyticsHelper.errorDetail("domain: ", adError.domain, ", code: ", adError.code, ", message: ").append(adError.message).toString()),
                        "SmartDisconnectAd Failed20.0"
                    )
                    activity.interstitialAd = null
                    InterstitialHolder.interstitialAd = null
                }
            }
        }
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        when (mode) {
            0 -> {
                (activity as DisConnectingActivity).let {
                    AnalyticsHelper.logEvent(
                        AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "WithoutVPN"),
                        "IntDisAdLoaded20.0"
                    )

                    // Stored with its callback before finishDisconnect, so the ad is ready when
                    // the button is tapped and dismissal closes the screen.
                    it.interstitialAd = ad
                    // DisconnectAdCallback gets the same activity with code 0.
                    ad.fullScreenContentCallback =
                        DisconnectAdCallback(activity, 0)

                    it.finishDisconnect()
                }
            }

            else -> {
                // With skipAd set, the loaded ad is dropped and never shown.
                if ((activity as SecondSplashActivity).skipAd) {
                    // skipAd is read when the load finishes, not when it was requested, so setting
                    // it during the load still drops this ad.
                    activity.interstitialAd = null
                    InterstitialHolder.interstitialAd = null
                } else {
                    AnalyticsHelper.logEvent(
                        AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN"),
                        "SmartDisconnectAd Loaded20.0"
                    )
                    activity.interstitialAd = ad
                    // SmartAdCallback, with code 0, receives the full-screen events of this ad
                    // wherever it is shown from.
                    ad.fullScreenContentCallback = SmartAdCallback(activity, 0)
                    // Kept on both the activity and InterstitialHolder, so either can show it
                    // later.
                    InterstitialHolder.interstitialAd = ad
                }
            }
        }
    }
}
