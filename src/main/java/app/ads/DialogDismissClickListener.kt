/*
 * A click listener that dismisses the dialog on every tap, whatever the view or code.
 */
package app.ads

import android.app.Dialog
import android.view.View

/** Closes [dialog]; [code] names the button that does so (cancel buttons of several dialogs). */
class DialogDismissClickListener(private val dialog: Dialog, private val code: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
