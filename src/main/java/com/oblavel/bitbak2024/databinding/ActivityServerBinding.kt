/*
 * Gives the server screen typed access to its progress bar, the LinearLayout of locations and the
 * RecyclerView of servers, all looked up once by id after inflating the layout detached.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.oblavel.bitbak2024.R

/** Views of R.layout.activity_server, the locations' servers and the custom servers to pick from. */
class ActivityServerBinding(
    val root: View,
    val progressBar: ProgressBar,
    val locationsLayout: LinearLayout,
    val rvServers: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityServerBinding {
            val root = inflater.inflate(R.layout.activity_server, null, false)
            // A missing id fails here, since each property is non-null.
            return ActivityServerBinding(root, root.findViewById(R.id.progressBar), root.findViewById(R.id.locationsLayout),
                root.findViewById(R.id.rvServers))
        }
    }
}
