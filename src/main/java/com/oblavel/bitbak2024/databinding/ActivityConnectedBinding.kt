/*
 * Gives the connected screen typed access to its flag, name, share and close views, each looked up
 * once by id from a freshly inflated layout.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_connected, the screen shown once the tunnel is up. */
class ActivityConnectedBinding(
    val root: View,
    val ivFlag: ImageView,
    val tvName: TextView,
    val btnShare: Button,
    val btnClose: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityConnectedBinding {
            // No parent is given, so the caller attaches root itself; a missing id fails at
            // construction, since every property is non-null.
            val root = inflater.inflate(R.layout.activity_connected, null, false)
            return ActivityConnectedBinding(
                root,
                root.findViewById(R.id.ivFlag),
                root.findViewById(R.id.tvName),
                root.findViewById(R.id.btnShare),
                root.findViewById(R.id.btnClose),
            )
        }
    }
}
