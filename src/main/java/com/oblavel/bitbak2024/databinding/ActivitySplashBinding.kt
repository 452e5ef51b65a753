/*
 * Gives the launcher screen its root and progress bar; inflate builds the layout without a parent
 * and finds the bar by id once.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_splash, the launcher screen. */
class ActivitySplashBinding(
    val root: View,
    val progressBar: ProgressBar,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            val root = inflater.inflate(R.layout.activity_splash, null, false)
            return ActivitySplashBinding(root, root.findViewById(R.id.progressBar))
        }
    }
}
