/*
 * Gives typed access to the cancel-connection dialog's views: inflate builds the layout and looks
 * each child up by id once.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.LinearLayoutCompat
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular

/**
 * Views of the cancel-connection dialog (R.layout.about_dialog).
 */
class AboutDialogBinding(
    val root: LinearLayoutCompat,
    val contentView: LinearLayoutCompat,
    val dismissButton: ButtonRegular,
    val confirmButton: ButtonRegular,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): AboutDialogBinding {
            // With no parent the root gets no layout params; the cast throws if the layout's root
            // is not a LinearLayoutCompat.
            val root = inflater.inflate(R.layout.about_dialog, null, false) as LinearLayoutCompat
            return AboutDialogBinding(
                root,
                root.findViewById(R.id.contentView),
                root.findViewById(R.id.dismissButton),
                root.findViewById(R.id.confirmButton),
            )
        }
    }
}
