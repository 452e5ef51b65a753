/*
 * Handles the rate button of the rate-us dialog: the dialog is dismissed first, then a VIEW intent
 * for the store link read from AppPreferences is started from the activity.
 */
package homescreen

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.DisconnectDialogBinding

/**
 * The rate button of the rate-us dialog: closes the dialog and opens the app's store page
 * (GOOGLE_PLAY_LINK).
 */
class RateUsClickListener(
    val dialog: Dialog,
    val binding: DisconnectDialogBinding,
    val activity: MainActivity,
    val name: String
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        try {
            // When no installed app handles the link, startActivity throws, and the throw becomes
            // a short toast naming [name] instead of a crash.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.Key.GOOGLE_PLAY_LINK.getString())))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No app can open the $name store page.", Toast.LENGTH_SHORT).show()
        }
    }
}
