/*
 * Reports full-screen ad lifecycle events on the disconnect screen to analytics. Mode 0 tags
 * events as interstitial, and any other mode tags them as rewarded interstitial. Every event logs
 * a bundle with a label and a detail plus an event name, all chosen by mode. Dismissal and failure
 * to show are the two terminal events: each clears the activity's reference to the matching ad and
 * finishes the activity, so the screen closes whether or not the ad played. Clicks, impressions
 * and shows are only logged.
 */
package app.ads

import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

// mode 0: interstitial ad, else: rewarded interstitial ad
class DisconnectAdCallback(private val activity: DisConnectingActivity, private val mode: Int) :
    FullScreenContentCallback() {
    /**
     * Tapping the ad is only logged; the screen is closed by the dismissal callback instead.
     */
    override fun onAdClicked() {
        when (mode) {
            0 -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "WithoutVPN"),
                "IntDisAdClicked20.0"
            )

            else -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN"),
                "RewIntDisAdClicked20.0"
            )
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (mode) {
            0 -> {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle(
                        "label",
                        "InterstitialDisconnect",
                        "detail",
                        "WithoutVPN"
                    ), "IntDisAdDismissedFullScreenContent20.0"
                )
                // Clearing the field matters because DisconnectClickListener null-checks it before
                // calling show, so a used ad is never shown twice.
                activity.interstitialAd = null
                activity.finish()
            }

            else -> {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle(
                        "label",
                        "RewardedInterstitialDisconnect",
                        "detail",
                        "WithoutVPN"
                    ), "RewIntDisAdDismissedFullScreenContent20.0"
                )
                // Mode decides which of the two fields is cleared, so this callback must be built
                // with the mode that matches the ad it is attached to; RewardedLoadCallback passes
                // 1 for the rewarded ad.
                activity.rewardedInterstitialAd = null
                activity.finish()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (mode) {
            0 -> {
                // errorDetail returns a builder, so the ad's message is appended after the ",
                // message: " prefix before the text is joined to the detail.
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle(
                        "label",
                        "InterstitialDisconnect",
                        "detail",
                        "WithoutVPN - Error: " + AnalyticsHelper.errorDetail(
                            "domain: ",
                            adError.domain,
                            ", code: ",
                            adError.code,
                            ", message: "
                        ).append(adError.message).toString()
                    ), "IntDisAdFailedToShowFullScreenContent20.0"
                )
                activity.interstitialAd = null
                // Finishing here means a failed show never leaves the user stuck on the disconnect
                // screen.
                activity.finish()
            }

            else -> {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle(
                        "label",
                        "RewardedInterstitialDisconnect",
                        "detail",
                        "WithoutVPN - Error: " + AnalyticsHelper.errorDetail(
                            "domain: ",
                            adError.domain,
                            ", code: ",
                            adError.code,
                            ", message: "
                        ).append(adError.message).toString()
                    ), "RewIntDisAdFailedToShowFullScreenContent20.0"
                )
                activity.rewardedInterstitialAd = null
                // Same clean-up for the rewarded ad, so both ad types end the screen the same way.
                activity.finish()
            }
        }
    }

    /**
     * Impression is logged separately from the showed event; neither changes any state.
     */
    override fun onAdImpression() {
        when (mode) {
            0 -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "WithoutVPN"),
                "IntDisAdImpression20.0"
            )

            else -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN"),
                "RewIntDisAdImpression20.0"
            )
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (mode) {
            0 -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle(
                    "label",
                    "InterstitialDisconnect",
                    "detail",
                    "WithoutVPN"
                ), "IntDisAdShowedFullScreenContent20.0"
            )

            else -> AnalyticsHelper.logEvent(
                AnalyticsHelper.createBundle(
                    "label",
                    "RewardedInterstitialDisconnect",
                    "detail",
                    "WithoutVPN"
                ), "RewIntDisAdShowedFullScreenContent20.0"
            )
        }
    }
}
