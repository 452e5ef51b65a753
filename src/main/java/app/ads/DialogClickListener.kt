/*
 * Handles clicks for three dialogs. The mode picks the behaviour, and the two untyped constructor
 * arguments are cast to whatever that mode expects. Mode 0 dismisses a dialog, broadcasts a
 * stop-and-disconnect intent and finishes the disconnect screen. Mode 1 sets a caller-held flag
 * and switches the server layout to its custom-entry state. Any other mode dismisses a dialog and
 * opens a store page from the server screen. A mode paired with the wrong argument types throws
 * ClassCastException, which is caught only in the last branch.
 */
package app.ads

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import kotlin.jvm.internal.Ref
import com.oblavel.bitbak2024.databinding.ServerLayoutBinding

// mode 0: stop and close the disconnect screen, 1: select the custom server option, else: open the store page
class DialogClickListener(
    private val mode: Int,
    private val first: Any,
    private val second: Any
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                (first as Dialog).dismiss()

                // The action string must match the receiver's filter exactly. The dialog is
                // dismissed first so it is not left attached to a finishing activity.
                val stopV2rayServiceAndDisconnectIntent =
                    Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
                (second as DisConnectingActivity).sendBroadcast(stopV2rayServiceAndDisconnectIntent)
                ((second as DisConnectingActivity).finish())
            }

            // first is a Ref.BooleanRef shared with the caller, so setting element records the
            // choice where the caller can read it after this click.
            1 -> {
                (first as Ref.BooleanRef).element = true
                val serverBinding = second as ServerLayoutBinding
                // Only the placeholder row gets the selected border, and the other three rows are
                // reset, so exactly one option looks selected.
                serverBinding.consPlaceholder.setBackgroundResource(R.drawable.server_bg_border_selected)
                serverBinding.consSecondOption.setBackgroundResource(R.drawable.server_bg_border)
                serverBinding.consThirdOption.setBackgroundResource(R.drawable.server_bg_border)
                serverBinding.consFirstOption.setBackgroundResource(R.drawable.server_bg_border)
                // Reveals the text field and add button used to enter a custom server.
                serverBinding.edPlaceholder.visibility = View.VISIBLE
                serverBinding.btnAddCustom.visibility = View.VISIBLE
            }

            else -> {
                try {
                    (first as Dialog).dismiss()
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    var url = "https://play.google.com/store/apps/details?id=com.robvpn.robvpn2024"
                    // The stored link replaces the built-in URL only when it is non-null and
                    // non-empty, so an unset or blank preference falls back to the default.
                    if (!Key.GOOGLE_PLAY_LINK.getString().isNullOrEmpty()) {
                        url = Key.GOOGLE_PLAY_LINK.getString()!!
                    }
                    browserIntent.data = Uri.parse(url)
                    (second as ServerActivity).startActivity(browserIntent)
                    (second as ServerActivity).finish()
                } catch (e: Exception) {
                    // Any failure while dismissing, parsing or starting the activity is logged
                    // instead of crashing the click, and the screen then stays open.
                    ErrorLogger.logError((second as ServerActivity).tag, "showInvalidUpdateDialog", e, "btnUpdate.setOnClickListener")
                }
            }
        }
    }
}
