/*
 * Gives the disconnect-ad loading dialog its root and content layout, both LinearLayoutCompat,
 * found after inflating the layout without a parent.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.LinearLayoutCompat
import com.oblavel.bitbak2024.R

/**
 * Views of the loading dialog shown while the disconnect ad loads (R.layout.int_dis_loading_dialog).
 */
class IntDisLoadingDialogBinding(
    val root: LinearLayoutCompat,
    val contentLayout: LinearLayoutCompat,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): IntDisLoadingDialogBinding {
            // The cast throws if the layout's root is another view type.
            val root = inflater.inflate(R.layout.int_dis_loading_dialog, null, false) as LinearLayoutCompat
            return IntDisLoadingDialogBinding(root, root.findViewById(R.id.contentLayout))
        }
    }
}
