/*
 * Reacts to full-screen events of an interstitial, with activityId choosing the flow: 0 is by VPN,
 * 1 is without VPN, and any other value is an ad kept in InterstitialHolder. For ids 0 and 1 the
 * activity is cast to ConnectingActivity. On dismiss or failure to show, its interstitialAd is
 * cleared, broadcasts are sent, and the screen closes or goes idle. Clicks and impressions are
 * only logged. Other ids clear InterstitialHolder on dismiss and failure, and on failure they cast
 * the activity argument to BooleanCallback instead.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.app.callback.BooleanCallback
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialShowCallback(private val activity:Any, private val activityId: Int): FullScreenContentCallback() {

    /**
     * The when has no else branch, so clicks for other ids are not logged.
     */
    override fun onAdClicked() {
        when (activityId) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdClicked20.0")
            }

            1 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "WithOutVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdClicked20.0")
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (activityId) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdDismissedFullScreenContent20.0")
                val connectingActivity = activity as ConnectingActivity
                connectingActivity.interstitialAd = null
                // The UI broadcast is always sent first. A stop follows only when a disconnect is
                // pending, then closeAfterAd decides between closing and going idle.
                connectingActivity.sendBroadcast(Intent("rob2vpnchangeUiStateToConnectedBroadCastIntentFilter"))
                // pendingDisconnect is set true by the disconnect tap and false by the connect tap
                // in ConnectingClickListener.
                if(connectingActivity.pendingDisconnect)
                    connectingActivity.sendBroadcast(Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"))
                // The cancel dialog's confirm sets closeAfterAd before it shows the ad, so a
                // disconnect confirmed there closes the screen.
                if (connectingActivity.closeAfterAd)
                    connectingActivity.finishAndUpdateLimit()
                else
                    connectingActivity.showIdleState()
            }

            1 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "WithOutVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdDismissedFullScreenContent20.0")
                val connectingActivity = activity as ConnectingActivity
                connectingActivity.interstitialAd = null
                // Without VPN ads the connect broadcast is sent only after the ad closes.
                connectingActivity.sendBroadcast(Intent("rob2vpnconnectV2rayBroadCastIntentFilter"))
                connectingActivity.finishAndUpdateLimit()
            }

            else -> {
                // Other ids only drop the shared ad and session, so the holder no longer keeps the
                // used ad.
                InterstitialHolder.ad = null
                InterstitialHolder.activeSession = null
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (activityId) {
            0 -> {
                val error = "domain: ${adError.domain}, code: ${adError.code}, " + "message: ${adError.message}"
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString(
                    "detail",
                    "ByVPN - Error: $error"
                )

                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToShowFullScreenContent20.0")

                val connectingActivity = activity as ConnectingActivity
                connectingActivity.interstitialAd = null
                connectingActivity.connected = true
                // The UI broadcast is skipped while the app is in the background, but the activity
                // finishes either way.
                if (connectingActivity.isAppInForeground())
                    connectingActivity.sendBroadcast(Intent("rob2vpnchangeUiStateToConnectedBroadCastIntentFilter"))
                connectingActivity.finishAndUpdateLimit()
            }

            1 -> {
                val error = "domain: ${adError.domain}, code: ${adError.code}, " + "message: ${adError.message}"
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString(
                    "detail",
                    "WithOutVPN - Error:$error"
                )

                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToShowFullScreenContent20.0")

                val connectingActivity = activity as ConnectingActivity
                connectingActivity.interstitialAd = null
                connectingActivity.connected = true
                connectingActivity.sendBroadcast(Intent("rob2vpnconnectV2rayBroadCastIntentFilter"))
                connectingActivity.finishAndUpdateLimit()
            }

            else -> {
                // For other ids the constructor argument must be a BooleanCallback, which gets the
                // error text. Any other type throws ClassCastException here.
                val callback = activity as BooleanCallback
                callback("Ad failed to show: ${adError.message}")
                InterstitialHolder.ad = null
                InterstitialHolder.activeSession = null
            }
        }
    }

    override fun onAdImpression() {
        when (activityId) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")

                AnalyticsHelper.logEvent(bundle, "IntConAdImpression20.0")
            }

            1 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "WithOutVPN")

                AnalyticsHelper.logEvent(bundle, "IntConAdImpression20.0")
            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (activityId) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdShowedFullScreenContent20.0")
                val connectingActivity = activity as ConnectingActivity

                AnalyticsHelper.logAdShown(connectingActivity, "connect")
                // One second after the ad appears, ConnectedStateRunnable with id 2 runs on the
                // main looper.
                Handler(Looper.getMainLooper()).postDelayed(ConnectedStateRunnable(connectingActivity, 2) ,1000)
            }

            // Id 1 logs the ad-shown event before the analytics bundle, the reverse of id 0, and
            // posts no delayed work.
            1 -> {
                val connectingActivity = activity as ConnectingActivity
                AnalyticsHelper.logAdShown(connectingActivity, "connect")
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "WithOutVPN")

                AnalyticsHelper.logEvent(bundle, "IntConAdShowedFullScreenContent20.0")
            }
        }
    }
}
