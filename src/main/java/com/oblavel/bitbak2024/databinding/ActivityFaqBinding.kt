/*
 * Gives the FAQ screen its root and the RecyclerView of questions and answers, looked up by id
 * once after inflating the layout detached.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_faq, the list of questions and answers. */
class ActivityFaqBinding(
    val root: View,
    val rvFaq: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFaqBinding {
            val root = inflater.inflate(R.layout.activity_faq, null, false)
            return ActivityFaqBinding(root, root.findViewById(R.id.rvFaq))
        }
    }
}
