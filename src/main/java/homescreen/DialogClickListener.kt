/*
 * Handles clicks on buttons of dialogs shown by MainActivity, and mode selects the action. Modes 0
 * and 2 dismiss the dialog, open the stored update link with ACTION_VIEW and finish the activity.
 * Mode 1 marks rate-us as rejected and shows the rate-us dialog. Any other mode stops the
 * connecting animation if it has started and returns the UI to disconnected. Every mode dismisses
 * the dialog.
 */
package homescreen

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences

class DialogClickListener(
    val dialog: Dialog,
    val activity: MainActivity,
    val mode: Int
) : View.OnClickListener {

    /**
     * The secondary constructor takes the activity first and fixes mode to 1, the rate-us
     * rejection.
     */
    constructor(activity: MainActivity, dialog: Dialog) : this(dialog, activity, 1)

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                dialog.dismiss()
                val browserIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppPreferences.Key.UPDATE_LINK.getString()))
                activity.startActivity(browserIntent)
                activity.finish()
            }

            1 -> {
                // isRateUsRejected is set before the rate-us dialog is shown.
                activity.isRateUsRejected = true
                dialog.dismiss()
                activity.showRateUsDialog()
            }

            2 -> {
                dialog.dismiss()
                val browserIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppPreferences.Key.UPDATE_LINK.getString()))
                activity.startActivity(browserIntent)
                activity.finish()
            }

            else -> {
                dialog.dismiss()
                // hasStarted guards the call, so stopConnectingAnimation runs only for an
                // animation that was started.
                if (activity.connectingAnimation.hasStarted()) {
                   activity.stopConnectingAnimation()
                }

                activity.changeUiStateToDisconnected()
                Log.d(activity.logTag, "changeUiStateToDisConnectedSkylark -> 1")
            }
        }
    }
}
