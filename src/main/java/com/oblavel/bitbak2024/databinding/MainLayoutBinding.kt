/*
 * Gives the reward wait dialog typed access to its container, two images, and title and message
 * texts, resolving each once by id after inflating the layout without a parent.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.TextViewBold
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular

/**
 * Views of the reward wait dialog (R.layout.main_layout); `textView` closes it.
 */
class MainLayoutBinding(
    val root: ConstraintLayout,
    val container: ConstraintLayout,
    val textView: TextViewBold,
    val image1: ImageView,
    val image2: ImageView,
    val txtMessage: TextViewRegular,
    val txtTitle: TextViewBold,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MainLayoutBinding {
            // The cast throws unless the layout's root is a ConstraintLayout; a missing id fails
            // at construction, as every property is non-null.
            val root = inflater.inflate(R.layout.main_layout, null, false) as ConstraintLayout
            return MainLayoutBinding(
                root,
                root.findViewById(R.id.container),
                root.findViewById(R.id.textView),
                root.findViewById(R.id.image1),
                root.findViewById(R.id.image2),
                root.findViewById(R.id.txtMessage),
                root.findViewById(R.id.txtTitle),
            )
        }
    }
}
