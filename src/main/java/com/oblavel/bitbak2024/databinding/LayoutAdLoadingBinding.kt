/*
 * Wraps an already inflated ad-loading include: bind takes the included view and finds the loading
 * and icon images inside it, so it inflates nothing itself.
 */
package com.oblavel.bitbak2024.databinding

import android.view.View
import android.widget.ImageView
import com.oblavel.bitbak2024.R

/**
 * Views of the home screen's ad loading marks (R.layout.layout_ad_loading, included as
 * `layoutAdLoading`).
 */
class LayoutAdLoadingBinding(
    val ivAdLoading: ImageView,
    val ivAdIcon: ImageView,
) {
    companion object {
        fun bind(view: View): LayoutAdLoadingBinding = LayoutAdLoadingBinding(
            view.findViewById(R.id.ivAdLoading),
            view.findViewById(R.id.ivAdIcon),
        )
    }
}
