/*
 * Gives the connecting screen typed access to its progress bar, status text and action, cancel and
 * share buttons; inflate builds the layout detached and resolves each view once by id, in the
 * constructor's parameter order.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_connecting, the screen that shows the connect interstitial. */
class ActivityConnectingBinding(
    val root: View,
    val progressBar: ProgressBar,
    val statusText: TextView,
    val actionButton: Button,
    val cancelButton: Button,
    val shareButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityConnectingBinding {
            // A missing id fails here, at construction, because every property is non-null.
            val root = inflater.inflate(R.layout.activity_connecting, null, false)
            return ActivityConnectingBinding(
                root,
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.statusText),
                root.findViewById(R.id.actionButton),
                root.findViewById(R.id.cancelButton),
                root.findViewById(R.id.shareButton),
            )
        }
    }
}
