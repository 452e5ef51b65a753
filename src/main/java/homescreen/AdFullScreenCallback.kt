/*
 * Turns the full-screen events of one loaded ad into analytics events and MainActivity updates.
 * The constructor's type picks the ad: 0 is the connect interstitial, 1 the disconnect
 * interstitial, and any other value uses the rewarded interstitial field. Every callback logs an
 * event named for the ad kind. Dismissal and failure to show also clear the activity's field for
 * that ad, and for types 0 and 1 they close the matching loading dialog and set the UI to
 * connected or disconnected. For type 0, only dismissal goes on to open ConnectedActivity.
 * InterstitialLoadCallback attaches this object when an ad loads.
 */
package homescreen

import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import android.content.Intent
import android.os.Bundle
import com.oblavel.bitbak2024.app.analytics.logAdShown
import android.util.Log
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * The type is compared only with 0 and 1, so every other value, not just one rewarded code, falls
 * into the else branches.
 */
class AdFullScreenCallback(private val activity: MainActivity, private val type: Int) : FullScreenContentCallback() {
    /**
     * A click only logs an event; no activity state changes.
     */
    override fun onAdClicked() {
        when (type) {
            0 -> {
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdClicked20.0")

            }
            1 -> {
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntDisAdClicked20.0")
            }
            else -> {
                val bundle = AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "RewIntDisAdClicked20.0")
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (type) {
            0 -> {
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdDismissedFullScreenContent20.0")

                // A full-screen ad object is shown only once, so the used one is dropped from the
                // activity before anything else happens.
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.intConLoadingDialog)
                activity.updateAdButtonVisibility()
                // The UI switches to connected before ConnectedActivity starts. The show-failure
                // path makes the same switch but starts no activity.
                activity.changeUiStateToConnected()
                Log.d("CONNECTED_ACTIVITY", "Call 3")
                val intent = Intent(activity, ConnectedActivity::class.java)
                // The chosen server entry supplies the flag and name first. The selected location
                // is used only when auto-connect is on, then the saved location, and with none,
                // ConnectedActivity opens without extras.
                activity.selectedServerEntry?.let {
                    intent.putExtra("flag", activity.selectedServerEntry!!.flagUrl)
                    intent.putExtra("name", activity.selectedServerEntry!!.name)
                } ?: run {
                    // Example: with no server entry, a selected location and auto-connect off, the
                    // selected location is passed over and the saved location's flag and name are
                    // used.
                    if (activity.selectedLocation != null && Key.AUTO_CONNECT.getBoolean()) {
                        intent.putExtra("flag", activity.selectedLocation!!.flagUrl)
                        intent.putExtra("name", activity.selectedLocation!!.name)
                    } else if (activity.savedLocation != null) {
                        intent.putExtra("flag", activity.savedLocation!!.flagUrl)
                        intent.putExtra("name", activity.savedLocation!!.name)
                    }
                }

                activity.startActivity(intent)
            }
            1 -> {
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntDisAdDismissedFullScreenContent20.0")
                // The disconnect path closes loadingDialog, not intConLoadingDialog, because each
                // ad kind has its own dialog field.
                activity.interstitialDisconnectAd = null
                MainActivity.dismissDialog(activity.loadingDialog)
                activity.changeUiStateToDisconnected()
                // The disconnect ad is recorded as shown only on dismissal. The connect and
                // rewarded ads are recorded in onAdShowedFullScreenContent.
                activity.logAdShown("disconnect")
            }
            else -> {
                val bundle = AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "RewIntDisAdDismissedFullScreenContent20.0")
                // Rewarded dismissal only drops the ad. No dialog, UI state or activity launch is
                // touched.
                activity.rewardedInterstitialAd = null
            }
        }
    }


    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (type) {
            0 -> {
                // The AdError domain, code and message are joined into the analytics detail after
                // the error prefix. The spacing of that prefix differs slightly from branch to
                // branch.
                val errorDetail = "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN - Error: $errorDetail")
                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToShowFullScreenContent20.0")

                // This is the same cleanup as on dismissal, so a failed show still leaves the
                // connect flow in the connected state, but it does not open ConnectedActivity.
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.intConLoadingDialog)
                activity.updateAdButtonVisibility()

                activity.changeUiStateToConnected()
                Log.d("CONNECTED_ACTIVITY", "Call 4")

            }
            1 -> {
                val errorDetail = "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN - Error:$errorDetail")
                AnalyticsHelper.logEvent(bundle, "IntDisAdFailedToShowFullScreenContent20.0")
                activity.interstitialDisconnectAd = null
                // The disconnect UI is finished even though the ad never appeared, so
                // disconnecting does not depend on the ad.
                MainActivity.dismissDialog(activity.loadingDialog)
                activity.changeUiStateToDisconnected()
            }
            else -> {
                val errorDetail = "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                val bundle = AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "ByVPN - Error : $errorDetail")
                AnalyticsHelper.logEvent(bundle, "RewIntDisAdFailedToShowFullScreenContent20.0")
                // A rewarded ad that failed to show is dropped, and only the error is logged.
                activity.rewardedInterstitialAd = null
            }
        }


    }

    /**
     * An impression only logs an event for the matching ad kind.
     */
    override fun onAdImpression() {
        when (type) {
            0 -> {
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdImpression20.0")

            }
            1 -> {
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntDisAdImpression20.0")

            }
            else -> {
                val bundle = AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "RewIntDisAdImpression20.0")
            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (type) {
            0 -> {
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdShowedFullScreenContent20.0")

                // The dialog field is set to null once the ad covers the screen, so the later
                // dismissal branch passes null to dismissDialog.
                MainActivity.dismissDialog(activity.intConLoadingDialog)
                activity.intConLoadingDialog = null
                // The connect ad is recorded as shown here, at show time. The disconnect ad is
                // recorded only when it is dismissed.
                activity.logAdShown("connect")
            }
            1 -> {
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN")
                // Type 1 only logs here, and its shown record comes from
                // onAdDismissedFullScreenContent.
                AnalyticsHelper.logEvent(bundle, "IntDisAdShowedFullScreenContent20.0")
            }
            else -> {
                // The rewarded branch records "reward" first, then builds its bundle by hand with
                // the same label and detail keys that createBundle receives elsewhere.
                activity.logAdShown("reward")
                val bundle = Bundle()
                bundle.putString("label", "RewardedInterstitialDisconnect")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "RewIntDisAdShowedFullScreenContent20.0")
            }
        }
    }
}
