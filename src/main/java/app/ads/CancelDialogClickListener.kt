/*
 * Confirms a disconnect from the dialog. Every path first dismisses the dialog, hides the action
 * button and shows a cancel message. With activityId 0 it sends the stop broadcast and closes the
 * activity at once. Any other id goes on only when the active network has cellular, Wi-Fi or VPN
 * transport and CONNECTION_STATUS is false. It then either shows the loaded interstitial or sends
 * the stop broadcast and finishes through finishAndUpdateLimit.
 */
package app.ads

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences

class CancelDialogClickListener(
    private val dialog: Dialog,
    private val activity: ConnectingActivity,
    private val activityId: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (activityId) {
            0 -> {
                dialog.dismiss()
                activity.binding!!.actionButton.visibility = View.INVISIBLE
                activity.binding!!.statusText.text = "Canceled by user."
                // Id 0 stops without checking the network or any preference, unlike the else
                // branch.
                activity.sendBroadcast(Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"))
                activity.finish()
            }

            else -> {
                dialog.dismiss()
                activity.binding!!.actionButton.visibility = View.INVISIBLE
                activity.binding!!.statusText.text = "Canceled by user..."

                val connectivityManager =
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // With no active network the method ends after the UI changes, so no stop
                // broadcast is sent and the activity stays open.
                val n = connectivityManager.activeNetwork
                if (n != null) {
                    // Go on only over a cellular, Wi-Fi or VPN network
                    try {
                        val nc = connectivityManager.getNetworkCapabilities(n)
                        // A null capabilities result fails at !! and lands in the catch, which
                        // returns just as an unsupported transport does.
                        if (!nc!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        ) {
                            return
                        }
                    } catch (e: Exception) {
                        return
                    }
                    if (!AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
                        // An ad is shown only if the ad flag is on, the ad unit string is non-null
                        // and an ad is already loaded. Otherwise the fallback stops and finishes
                        // directly.
                        if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean() && AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                            // Asks for a close after the ad, so the ad's dismiss callback finishes
                            // the activity instead of returning to idle.
                            activity.closeAfterAd = true
                            activity.showInterstitial()
                        } else {
                            activity.sendBroadcast(Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"))
                            activity.finishAndUpdateLimit()
                        }
                    }
                }
            }
        }
    }
}
