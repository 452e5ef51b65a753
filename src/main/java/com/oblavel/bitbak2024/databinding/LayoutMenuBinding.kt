/*
 * Wraps the drawer menu include: bind finds its four item layouts inside the view it is given and
 * inflates nothing itself, so MainBinding calls it with the view found by the include's id.
 */
package com.oblavel.bitbak2024.databinding

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.oblavel.bitbak2024.R

/**
 * Items of the home screen's drawer menu (R.layout.layout_menu, included as `menu`): share, FAQ,
 * privacy policy and support.
 */
class LayoutMenuBinding(
    val firstItem: ConstraintLayout,
    val secondItem: ConstraintLayout,
    val thirdItem: ConstraintLayout,
    val fourthItem: ConstraintLayout,
) {
    companion object {
        fun bind(view: View): LayoutMenuBinding = LayoutMenuBinding(
            view.findViewById(R.id.firstItem),
            view.findViewById(R.id.secondItem),
            view.findViewById(R.id.thirdItem),
            view.findViewById(R.id.fourthItem),
        )
    }
}
