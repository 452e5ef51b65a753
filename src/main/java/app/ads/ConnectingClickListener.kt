/*
 * Drives one button on the connecting screen, chosen by activityId. Id 0 continues after a
 * connect, id 1 leaves or asks to disconnect, and any other value opens a share chooser. The
 * connect path checks preference flags and the activity's loaded interstitial. If an ad is ready
 * it is shown and its callbacks carry the flow on; if not, a broadcast is sent and the activity
 * finishes through finishAndUpdateLimit. Disconnect requests build a dialog whose buttons get
 * DialogDismissClickListener and CancelDialogClickListener, so the actual stop happens there. The
 * pendingDisconnect flag set here is read by InterstitialShowCallback when the ad is dismissed.
 */
package app.ads

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.View
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import app.server.StartSMDAction
import app.server.EventRelay
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.DisconnectDialogBinding

class ConnectingClickListener(
    private val activity: ConnectingActivity,
    private val activityId: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (activityId) {
            0 -> {
                // Both flags are set before any branch can return, so they hold even on the early
                // exits below.
                activity.connected = true
                activity.pendingDisconnect = false
                // When the connection cannot be made, auto-connect publishes a StartSMDAction and
                // closes. Without auto-connect, the user is sent to the server list. Either way
                // the rest of the method is skipped.
                if (activity.cannotConnect && AppPreferences.Key.AUTO_CONNECT.getBoolean()) {
                    val event = StartSMDAction()
                    EventRelay.publisher.onNext(event)
                    Log.d(activity.logTag, "RX Published -> StartSMDAction")
                    activity.finishAndUpdateLimit()
                    return
                } else if (activity.cannotConnect && !AppPreferences.Key.AUTO_CONNECT.getBoolean()) {
                    activity.finishAndUpdateLimit()
                    val goToServerIntent = Intent(activity, ServerActivity::class.java)
                    activity.startActivity(goToServerIntent)
                    return
                }

                // In VPN ad mode the tap does nothing beyond the two flags when there is no active
                // network, the transport is not cellular, Wi-Fi or VPN, reading the capabilities
                // fails, or CONNECTION_STATUS is true.
                if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                    val connectivityManager =
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val n = connectivityManager.activeNetwork
                    if (n != null) {
                        // Go on only over a cellular, Wi-Fi or VPN network
                        try {
                            val nc = connectivityManager.getNetworkCapabilities(n)
                            // A null capabilities object fails the !! and the catch turns that
                            // into the same silent return.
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
                            if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean() && AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                                // No broadcast is sent here. With an ad loaded through
                                // InterstitialLoadCallback id 0, the show callback sends the UI
                                // broadcast when the ad is dismissed.
                                activity.showInterstitial()
                            } else {
                                // With no ad, this branch only switches the UI to connected. The
                                // branch without VPN ads sends the connect broadcast instead.
                                activity.sendBroadcast(Intent("rob2vpnchangeUiStateToConnectedBroadCastIntentFilter"))
                                activity.finishAndUpdateLimit()
                            }
                        }
                    }
                } else if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                    // Without VPN ad mode no network check is made. A loaded ad is shown at once;
                    // otherwise the connect broadcast is sent and the activity closes.
                    activity.connected = true
                    if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean() && AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                        activity.showInterstitial()
                    } else {
                        activity.sendBroadcast(Intent("rob2vpnconnectV2rayBroadCastIntentFilter"))
                        activity.finishAndUpdateLimit()
                    }
                }

            }

            1 -> {
                // On the idle layout, id 1 just finishes the activity and resets the flag, with no
                // dialog.
                if (activity.idleLayoutShown) {
                    activity.finishAndUpdateLimit()
                    activity.idleLayoutShown = false
                } else if (activity.readyToConnect) {
                    activity.connected = false
                    activity.pendingDisconnect = true
                    if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                        try {
                            // The outer try catches failures creating the Dialog or inflating the
                            // binding. The inner one covers filling and showing it, and both log
                            // under the same name.
                            val dialog = Dialog(activity)
                            dialog.window?.setDimAmount(0.4f)
                            dialog.window?.setBackgroundDrawable(
                                ColorDrawable(Color.TRANSPARENT)
                            )
                            val dialogBinding =
                                DisconnectDialogBinding.inflate(dialog.layoutInflater)
                            val layout = dialogBinding.contentLayout
                            try {
                                dialogBinding.messageText.text =
                                    activity.getString(R.string.do_you_want_to_disconnect)

                                // Both buttons get id 1. The confirm tap therefore takes the
                                // network-checked branch of CancelDialogClickListener.
                                dialogBinding.cancelButton.setOnClickListener(
                                    DialogDismissClickListener(
                                        dialog,
                                        1
                                    )
                                )
                                dialogBinding.confirmButton.setOnClickListener(
                                    CancelDialogClickListener(dialog, activity, 1)
                                )


                                val displayMetrics =
                                    activity.resources.displayMetrics
                                // The content layout is sized to 90% of the screen width, for
                                // example 1080 * 0.9 = 972 pixels. toInt drops any fraction.
                                val width = (displayMetrics.widthPixels * 0.9).toInt()
                                dialog.setContentView(dialogBinding.root)
                                val params = layout.layoutParams
                                params.width = width
                                layout.layoutParams = params

                                // Closing the dialog with back runs no listener, so
                                // pendingDisconnect stays true.
                                dialog.setCancelable(true)
                                dialog.show()

                            } catch (e: Exception) {
                                ErrorLogger.logError(
                                    activity.logTag,
                                    "showExitDialog",
                                    e,
                                    ""
                                )
                            }
                        } catch (e: Exception) {
                            ErrorLogger.logError(
                                activity.logTag,
                                "showExitDialog",
                                e,
                                ""
                            )
                        }
                    } else if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                        // Outside VPN ad mode the UI goes idle, the stop broadcast is sent and
                        // the screen closes without a confirmation dialog.
                        activity.showIdleState()
                        activity.sendBroadcast(Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"))
                        activity.finish()
                    }
                } else {
                    // When neither idle nor ready, the same dialog is shown without touching the
                    // flags. Its buttons get id 0, so confirming stops and finishes with no
                    // network check.
                    try {
                        val dialog = Dialog(activity)
                        dialog.window?.setDimAmount(0.4f)
                        dialog.window?.setBackgroundDrawable(
                            ColorDrawable(Color.TRANSPARENT)
                        )
                        val dialogBinding =
                            DisconnectDialogBinding.inflate(dialog.layoutInflater)
                        val layout = dialogBinding.contentLayout
                        try {
                            dialogBinding.messageText.text = activity.getString(R.string.do_you_want_to_disconnect)

                            dialogBinding.cancelButton.setOnClickListener(DialogDismissClickListener(dialog, 0))
                            dialogBinding.confirmButton.setOnClickListener(
                                CancelDialogClickListener(dialog, activity, 0)
                            )

                            val displayMetrics =
                                activity.resources.displayMetrics
                            val width = (displayMetrics.widthPixels * 0.9).toInt()
                            dialog.setContentView(dialogBinding.root)
                            val params = layout.layoutParams
                            params.width = width
                            layout.layoutParams = params

                            dialog.setCancelable(true)
                            dialog.show()

                        } catch (e: Exception) {
                            ErrorLogger.logError(
                                activity.logTag,
                                "showExitDialog",
                                e,
                                ""
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logError(
                            activity.logTag,
                            "showExitDialog",
                            e,
                            ""
                        )
                    }
                }
            }

            else -> {
                try {
                    // A fixed store address is the default, and a non-empty GOOGLE_PLAY_LINK
                    // preference replaces it.
                    var shareLink = "https://play.google.com/store/apps/details?id=com.example.vpnapp"
                    val googlePlayLink = AppPreferences.Key.GOOGLE_PLAY_LINK.getString()
                    if (!googlePlayLink.isNullOrEmpty()) {
                        // The preference is read a second time here. The !! depends on it still
                        // being non-empty from the check above.
                        shareLink = AppPreferences.Key.GOOGLE_PLAY_LINK.getString()!!
                    }
                    val myIntent = Intent()
                    myIntent.setAction(Intent.ACTION_SEND)
                    myIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Let me recommend you this application\n$shareLink"
                    )
                    myIntent.setType("text/plain")
                    // A null chooser title leaves the system default. A failure to start is caught
                    // and logged with the preference name.
                    activity.startActivity(Intent.createChooser(myIntent, null))

                } catch (e: Exception) {
                    ErrorLogger.logError(
                        activity.logTag,
                        "btnShare.onClick",
                        e,
                        "googlePlayLink"
                    )
                }
            }
        }
    }
}
