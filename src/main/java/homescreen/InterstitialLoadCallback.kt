/*
 * Receives the result of an interstitial load and passes it to MainActivity: type 0 is the connect
 * ad and any other type the disconnect ad. On failure it logs the error, clears the ad field and
 * its loading dialog, and moves the UI on; for the connect ad it also opens ConnectedActivity. On
 * success it stores the ad and attaches an AdFullScreenCallback, so the later show, dismissal and
 * show-failure events carry on there. The ad is shown at once only while the activity is resumed
 * and still waiting for it. After a show, a MainActivityRunnable is posted on the main looper one
 * second later.
 */
package homescreen

import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * The type is compared only with 0, so every other value is handled as the disconnect ad.
 */
class InterstitialLoadCallback(private val activity: MainActivity, private val type: Int) : InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (type) {
            0 -> {
                val errorDetail = "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                val bundle = AnalyticsHelper.createBundle("label", "Interstitial", "detail", "ByVPN - Error: $errorDetail")
                AnalyticsHelper.logEvent(bundle, "IntConAdFailedToLoad20.0")

                // A failed load leaves the connect flow where a dismissed ad would: field cleared,
                // dialog closed, button visibility updated and UI set to connected.
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.intConLoadingDialog)
                activity.updateAdButtonVisibility()
                activity.changeUiStateToConnected()
                Log.d("CONNECTED_ACTIVITY", "Call 2")
                val intent = Intent(activity, ConnectedActivity::class.java)
                // Unlike the dismissal path, the server entry is used only when auto-connect is
                // off. Otherwise the selected location gives the extras when auto-connect is on,
                // else the saved location, and ConnectedActivity opens either way.
                if (activity.selectedServerEntry != null && !Key.AUTO_CONNECT.getBoolean()) {
                    intent.putExtra("flag", activity.selectedServerEntry!!.flagUrl)
                    intent.putExtra("name", activity.selectedServerEntry!!.name)
                    activity.startActivity(intent)
                } else {
                    if (activity.selectedLocation != null && Key.AUTO_CONNECT.getBoolean()) {
                        intent.putExtra("flag", activity.selectedLocation!!.flagUrl)
                        intent.putExtra("name", activity.selectedLocation!!.name)
                    } else if (activity.savedLocation != null) {
                        intent.putExtra("flag", activity.savedLocation!!.flagUrl)
                        intent.putExtra("name", activity.savedLocation!!.name)
                    }
                    // ConnectedActivity is started in both branches, so a failed connect ad never
                    // blocks the move to the connected screen.
                    activity.startActivity(intent)
                }

            }
            else -> {
                val errorDetail = "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                val bundle = AnalyticsHelper.createBundle("label", "InterstitialDisconnect", "detail", "ByVPN - Error:$errorDetail")
                AnalyticsHelper.logEvent(bundle, "IntDisAdFailedToLoad20.0")
                // The disconnect ad field is cleared so a stale ad is not kept after a failed
                // load.
                activity.interstitialDisconnectAd = null
                MainActivity.dismissDialog(activity.loadingDialog)
                // Cleared so that a later disconnect ad load does not show itself, since the show
                // at load time requires isLoadingAd.
                activity.isLoadingAd = false
                activity.changeUiStateToDisconnected()
            }
        }

    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        when (type) {
            0 -> {
                // The bundle is built by hand with the same label and detail keys that
                // createBundle takes elsewhere.
                val bundle = Bundle()
                bundle.putString("label", "Interstitial")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntConAdLoaded20.0")
                // The ad is stored before the checks below, so an ad that is not shown now stays
                // on the activity for later.
                activity.interstitialConnectAd = interstitialAd
                // The full-screen callback is attached before any show, so dismissal and show
                // failure reach AdFullScreenCallback with type 0.
                interstitialAd.fullScreenContentCallback = AdFullScreenCallback(activity,type)


                // The ad shows only while the user is still waiting: intConLoadingShown is set,
                // the loading dialog is visible and the activity is at least RESUMED. Otherwise
                // the ad just waits in interstitialConnectAd.
                if (activity.intConLoadingShown && activity.intConLoadingDialog?.isShowing == true &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    if (activity.interstitialConnectAd != null && activity.intConLoadingShown) {
                        activity.interstitialConnectAd?.show(activity)
                        // The flag is cleared right after the show, so a second load result does
                        // not show another ad for the same wait.
                        activity.intConLoadingShown = false
                        // MainActivityRunnable with code 3 runs on the main looper 1000 ms after
                        // show is called.
                        Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(activity,3), 1000)
                    } else {

                        if (activity.intConLoadingDialog?.isShowing == true &&
                            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            MainActivity.dismissDialog(activity.intConLoadingDialog)
                            activity.updateAdButtonVisibility()
                            activity.changeUiStateToConnected()
                            Log.d("CONNECTED_ACTIVITY", "Call 7")
                        }
                    }
                }
            }
            else -> {
                val bundle = Bundle()
                bundle.putString("label", "InterstitialDisconnect")
                bundle.putString("detail", "ByVPN")
                AnalyticsHelper.logEvent(bundle, "IntDisAdLoaded20.0")
                // The ad is stored first, so it stays available when the immediate-show conditions
                // fail.
                activity.interstitialDisconnectAd = interstitialAd
                // The ad is shown at once only when the activity is resumed and isLoadingAd is
                // true. Otherwise it is kept for later.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && activity.interstitialDisconnectAd != null && activity.isLoadingAd) {

                    activity.interstitialDisconnectAd?.show(activity)
                    // This runnable is posted only after a show, with code 10 and a 1000 ms delay.
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(activity,10),1000)
                }
                // The type is fixed at 1 here, whatever this callback's own type is, so every ad
                // loaded through this branch reports as the disconnect interstitial.
                activity.interstitialDisconnectAd?.fullScreenContentCallback = AdFullScreenCallback(activity,1)
            }
        }


    }
}
