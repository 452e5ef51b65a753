/*
 * Gives the about-reward dialog typed access to its container, OK button and description text,
 * resolved once by id from a freshly inflated layout.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular

/**
 * Views of the about-reward dialog (R.layout.dialog_about_reward).
 */
class DialogAboutRewardBinding(
    val root: ConstraintLayout,
    val container: ConstraintLayout,
    val btnOk: ButtonRegular,
    val tvDescription: TextViewRegular,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogAboutRewardBinding {
            // With no parent given the root keeps no layout params until placed; the cast throws
            // if the layout's root is not a ConstraintLayout.
            val root = inflater.inflate(R.layout.dialog_about_reward, null, false) as ConstraintLayout
            return DialogAboutRewardBinding(
                root,
                root.findViewById(R.id.container),
                root.findViewById(R.id.btnOk),
                root.findViewById(R.id.tvDescription),
            )
        }
    }
}
