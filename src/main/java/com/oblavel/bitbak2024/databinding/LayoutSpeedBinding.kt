/*
 * Wraps the speed-row include: bind treats the given view itself as the row's root, so it must be
 * a LinearLayoutCompat or the cast throws, and finds the upload and download texts inside it.
 */
package com.oblavel.bitbak2024.databinding

import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.TextViewBold

/**
 * Views of the home screen's speed row (R.layout.layout_speed, included as `layoutSpeed`).
 */
class LayoutSpeedBinding(
    val root: LinearLayoutCompat,
    val tvUploadSpeed: TextViewBold,
    val tvDownloadSpeed: TextViewBold,
) {
    companion object {
        fun bind(view: View): LayoutSpeedBinding = LayoutSpeedBinding(
            view as LinearLayoutCompat,
            view.findViewById(R.id.tvUploadSpeed),
            view.findViewById(R.id.tvDownloadSpeed),
        )
    }
}
