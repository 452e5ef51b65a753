/*
 * The dialog is dismissed before navigateToMain, so it is closed before the splash hands over to
 * the main screen; any kind other than 1 leaves the user on the splash.
 */
package app.splash.task

import android.app.Dialog
import android.view.View
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity

/**
 * A button of the backend's message dialog. Kind 1 (the positive button) closes the dialog and
 * moves on from the splash; any other kind only closes it.
 */
class DialogClickListener(val dialog: Dialog, val activity: SplashActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
        if (kind == 1) {
            SplashActivity.navigateToMain(activity)
        }
    }
}
