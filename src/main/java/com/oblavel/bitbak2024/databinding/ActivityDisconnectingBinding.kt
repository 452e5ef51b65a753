/*
 * Gives the disconnecting screen typed access to its progress bar, description text and OK and
 * close buttons, which are the app's own ButtonRegular and TextViewRegular views; inflate resolves
 * each one once by id.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular

/** Views of R.layout.activity_disconnecting, the screen that stops the tunnel and shows the disconnect ad. */
class ActivityDisconnectingBinding(
    val root: View,
    val progressBar: ProgressBar,
    val txtDescription: TextViewRegular,
    val btnOK: ButtonRegular,
    val btnClose: ButtonRegular,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityDisconnectingBinding {
            // Inflated with no parent, so the caller attaches root; a missing id fails at
            // construction.
            val root = inflater.inflate(R.layout.activity_disconnecting, null, false)
            return ActivityDisconnectingBinding(
                root,
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.txtDescription),
                root.findViewById(R.id.btnOK),
                root.findViewById(R.id.btnClose),
            )
        }
    }
}
