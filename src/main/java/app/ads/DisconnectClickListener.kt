/*
 * Handles two buttons on the disconnect screen, selected by mode. Mode 0 switches the screen to
 * its disconnected state and shows whichever disconnect ad is ready, preferring the rewarded
 * interstitial over the plain interstitial. If neither is ready it finishes the activity;
 * otherwise the ad's callback finishes it later. Any other mode builds a confirmation dialog whose
 * confirm button uses DialogClickListener in mode 0, which stops the service and closes the
 * screen.
 */
package app.ads

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.oblavel.bitbak2024.databinding.DisconnectDialogBinding
import com.oblavel.bitbak2024.app.logging.ErrorLogger

// mode 0: show the loaded disconnect ad, else: show the stop confirmation dialog
class DisconnectClickListener(
    private val activity: DisConnectingActivity,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // INVISIBLE rather than GONE hides the button while keeping its space, so the
                // layout does not shift.
                activity.binding!!.btnOK.visibility = View.INVISIBLE
                activity.binding!!.txtDescription.text = "Disconnected"

                // Each ad needs its feature flag, a configured unit ID and a loaded instance. The
                // activity is also passed as the reward listener, so it must implement that
                // listener.
                if (Key.REW_INT_DIS_ACTIVE.getBoolean() && Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString() != null && activity.rewardedInterstitialAd != null) {
                    activity.rewardedInterstitialAd?.show(activity, activity)
                } else if (Key.INT_DIS_ACTIVE.getBoolean() && Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                    activity.interstitialAd?.show(activity)
                } else {
                    // With no usable ad, the screen closes straight away.
                    activity.finish()
                }
            }

            else -> {
                try {
                    // A transparent window background with a 0.4 dim shows the inflated layout's
                    // own shape over a lightly darkened screen.
                    val dialog = Dialog(activity).apply {
                        window?.setDimAmount(0.4f)
                        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }
                    val alertLayout: DisconnectDialogBinding =
                        DisconnectDialogBinding.inflate(dialog.layoutInflater)
                    val alertConstraint: View = alertLayout.contentLayout as LinearLayoutCompat
                    (alertLayout.messageText as TextViewRegular).text = activity.getString(R.string.VPN_Stop_Are_You)
                    (alertLayout.cancelButton as ButtonRegular).setOnClickListener(DialogDismissClickListener(dialog, 2))
                    (alertLayout.confirmButton as ButtonRegular).setOnClickListener(DialogClickListener(0, dialog, activity))

                    // The content is sized to 90% of the screen width, for example 1080 px × 0.90
                    // = 972 px.
                    val maxWidth = (activity.resources.displayMetrics.widthPixels * 0.90).toInt()
                    dialog.setContentView(alertLayout.root as LinearLayoutCompat)
                    val layoutParams: ViewGroup.LayoutParams = alertConstraint.layoutParams
                    layoutParams.width = maxWidth
                    alertConstraint.layoutParams = layoutParams
                    // Cancelable, so the back key closes the dialog without stopping anything.
                    dialog.setCancelable(true)
                    dialog.show()
                } catch (e: Exception) {
                    // Failures while building the dialog are only logged, so the tap has no
                    // visible effect.
                    ErrorLogger.logError(activity.tag, "showExitDialog", e, "")
                }
            }
        }
    }
}
