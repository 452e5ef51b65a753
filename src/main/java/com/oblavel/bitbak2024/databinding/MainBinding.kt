/*
 * Gives the home screen typed access to every view it drives: the timer, connect buttons, server
 * and country labels, flag, hint and animation, plus three nested bindings for the speed row, the
 * ad-loading marks and the drawer menu. inflate builds the layout once and resolves each view by
 * id; nested bindings get the include's view and look up their own children within it. Because
 * each view is found once, callers keep the binding rather than searching the tree again.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.drawerlayout.widget.DrawerLayout
import com.airbnb.lottie.LottieAnimationView
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular
import com.oblavel.bitbak2024.app.ui.cv.TextViewBold
import com.oblavel.bitbak2024.app.ui.cv.TextViewMedium
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular

/**
 * Views of the home screen (R.layout.main); the root is the drawer that holds the menu.
 */
class MainBinding(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val layoutSpeed: LayoutSpeedBinding,
    val tvTimer: TextViewBold,
    val tvTimerMax: TextViewRegular,
    val icReward: ImageView,
    val connectionStateText: TextViewBold,
    val btnConnect: ImageView,
    val btnConnecting: ImageView,
    val tvCountryName: TextViewMedium,
    val tvServerName: TextViewRegular,
    val btnChangeServer: ButtonRegular,
    val ivCountryFlag: ImageView,
    val ivConnectionBackground: ImageView,
    val serverHintView: TextViewRegular,
    val layoutAdLoading: LayoutAdLoadingBinding,
    val lottieAnimation: LottieAnimationView,
    val menu: LayoutMenuBinding,
    val progressOverlay: FrameLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MainBinding {
            // The cast throws if the layout's root is not a DrawerLayout.
            val root = inflater.inflate(R.layout.main, null, false) as DrawerLayout
            // The same DrawerLayout fills both root and drawerLayout, so opening or closing the
            // drawer acts on the root view itself; each include id must name the included layout's
            // root, since the nested binds search below that view.
            return MainBinding(
                root,
                root,
                LayoutSpeedBinding.bind(root.findViewById(R.id.layoutSpeed)),
                root.findViewById(R.id.tvTimer),
                root.findViewById(R.id.tvTimerMax),
                root.findViewById(R.id.icReward),
                root.findViewById(R.id.connectionStateText),
                root.findViewById(R.id.btnConnect),
                root.findViewById(R.id.btnConnecting),
                root.findViewById(R.id.tvCountryName),
                root.findViewById(R.id.tvServerName),
                root.findViewById(R.id.btnChangeServer),
                root.findViewById(R.id.ivCountryFlag),
                root.findViewById(R.id.ivConnectionBackground),
                root.findViewById(R.id.serverHintView),
                LayoutAdLoadingBinding.bind(root.findViewById(R.id.layoutAdLoading)),
                root.findViewById(R.id.lottieAnimation),
                LayoutMenuBinding.bind(root.findViewById(R.id.menu)),
                root.findViewById(R.id.progressOverlay),
            )
        }
    }
}
