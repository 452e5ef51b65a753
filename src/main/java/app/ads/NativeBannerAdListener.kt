package app.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

/**
 * Reports each ad lifecycle callback as an analytics event, always labelled "NativeBanner".
 */
class NativeBannerAdListener:AdListener(){

    override fun onAdClicked() {
           // Event names here and below share the "NatDisDialog" prefix and "20.0" suffix, so keep
           // them aligned when adding callbacks.
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdClicked20.0"
            )
    }

    override fun onAdClosed() {
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdClosed20.0"
            )
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
           // Only load failures fill the detail field, joining domain, code and message; every
           // other event sends an empty detail.
           val desc = """domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"""
            AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",desc),
                "NatDisDialogAdFailedToLoad20.0"
            )
    }

    override fun onAdImpression() {
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdImpression20.0"
            )
    }

    override fun onAdLoaded() {
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdLoaded20.0"
            )
    }

    override fun onAdOpened() {
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdOpened20.0"
            )
    }

    override fun onAdSwipeGestureClicked() {
           AnalyticsHelper.logEvent(
                AnalyticsHelper.buildBundle("label","NativeBanner","detail",""),
                "NatDisDialogAdSwipeGestureClicked20.0"
            )
    }
}
