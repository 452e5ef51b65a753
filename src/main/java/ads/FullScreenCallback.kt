/*
 * Handles full-screen events for two kinds of ad, chosen by type as documented below, and logs an
 * analytics event for every event with labels per kind. For app-open ads, dismissal or a failed
 * show clears the manager's ad and showing flag, then leaves the splash screen for MainActivity.
 * For rewarded interstitials, dismissal or failure clears the shared InterstitialHolder ad, and
 * showing the ad logs an ad-shown event and reports true to the BooleanCallback. owner and
 * callback are untyped, so each branch casts them, and a mismatch with type throws
 * ClassCastException.
 */
package ads

import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.oblavel.bitbak2024.app.callback.BooleanCallback
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import splash.SplashHolder

/**
 * type 0: app-open ad (owner is an [AppOpenAdManager], callback a [SplashHolder]);
 * any other type: rewarded interstitial (owner is a [Context], callback a [BooleanCallback]).
 */
class FullScreenCallback(private val type: Int, private val owner: Any, private val callback: Any) :
    FullScreenContentCallback() {

    /**
     * Clicks and impressions only log events; they change no state in either branch.
     */
    override fun onAdClicked() {
        when (type) {
            0 -> AnalyticsHelper.logEvent(
                bundleOf(
                    "label" to "AppOpen",
                    "detail" to ""
                ), "AppOpenAdClicked20.0"
            )

            else -> {
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "RewardedInterstitialDisconnect",
                        "detail" to "#from AdManager#"
                    ), "RewIntDisAdClicked20.0"
                )
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (type) {
            0 -> {
                (owner as AppOpenAdManager).appOpenAd = null
                owner.isShowingAd = false
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "AppOpen",
                        "detail" to ""
                    ), "AppOpenAdDismissedFullScreenContent20.0"
                )
                (callback as SplashHolder).apply {
                    (activity as SplashActivity).apply {
                        finish()
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
            }

            else -> {
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "RewardedInterstitialDisconnect",
                        "detail" to "#from AdManager#"
                    ), "RewIntDisAdDismissedFullScreenContent20.0"
                )
                // Clears the shared rewarded-ad reference once the ad has been closed.
                InterstitialHolder.rewardedInterstitialAd = null
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (type) {
            // Same cleanup and navigation as on dismissal, so a failed show still moves the user
            // past the splash screen to MainActivity.
            0 -> {
                (owner as AppOpenAdManager).appOpenAd = null
                owner.isShowingAd = false
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "AppOpen",
                        "detail" to ""
                    ), "AppOpenAdFailedToShowFullScreenContent20.0"
                )
                (callback as SplashHolder).apply {
                    (activity as SplashActivity).apply {
                        finish()
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
            }

            else -> {
                // Only this branch records the error's domain, code and message in the detail; the
                // app-open branch logs an empty detail.
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "RewardedInterstitialDisconnect",
                        "detail" to "#from AdManager# - Error : ${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}"
                    ), "RewIntDisAdFailedToShowFullScreenContent20.0"
                )
                InterstitialHolder.rewardedInterstitialAd = null
            }
        }
    }

    override fun onAdImpression() {
        when (type) {
            0 -> AnalyticsHelper.logEvent(
                bundleOf(
                    "label" to "AppOpen",
                    "detail" to ""
                ), "AppOpenAdImpression20.0"
            )

            else -> {
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "RewardedInterstitialDisconnect",
                        "detail" to "#from AdManager#"
                    ), "RewIntDisAdImpression20.0"
                )
            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (type) {
            0 -> AnalyticsHelper.logEvent(
                bundleOf(
                    "label" to "AppOpen",
                    "detail" to ""
                ), "AppOpenAdShowedFullScreenContent20.0"
            )

            else -> {
                // Only in this branch is owner used as a Context, for logAdShown with the "reward"
                // kind; callback receives true when the ad shows, not when a reward is earned.
                AnalyticsHelper.logAdShown(owner as Context, "reward")
                AnalyticsHelper.logEvent(
                    bundleOf(
                        "label" to "RewardedInterstitialDisconnect",
                        "detail" to "#from AdManager#"
                    ), "RewIntDisAdShowedFullScreenContent20.0"
                )
                (callback as BooleanCallback).invoke(true)
            }
        }
    }
}
