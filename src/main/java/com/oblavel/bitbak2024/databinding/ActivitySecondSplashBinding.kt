/*
 * Gives the smart splash its root and answer text view; inflate builds the layout without a parent
 * and finds the text by id once.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_second_splash, the smart splash. */
class ActivitySecondSplashBinding(
    val root: View,
    val tvAnswer: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySecondSplashBinding {
            val root = inflater.inflate(R.layout.activity_second_splash, null, false)
            return ActivitySecondSplashBinding(root, root.findViewById(R.id.tvAnswer))
        }
    }
}
