/*
 * Gives the message dialog typed access to its container and positive, negative and neutral
 * buttons, each found once by id in a layout inflated without a parent.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.oblavel.bitbak2024.R

/** Views of R.layout.dialog_message, the backend's message dialog. */
class DialogMessageBinding(
    val root: View,
    val container: View,
    val positiveButton: Button,
    val negativeButton: Button,
    val neutralButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogMessageBinding {
            // No parent is given, so the caller attaches root; a missing id fails at construction.
            val root = inflater.inflate(R.layout.dialog_message, null, false)
            return DialogMessageBinding(
                root,
                root.findViewById(R.id.container),
                root.findViewById(R.id.positiveButton),
                root.findViewById(R.id.negativeButton),
                root.findViewById(R.id.neutralButton),
            )
        }
    }
}
