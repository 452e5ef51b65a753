/*
 * Binds several layouts that reuse the same five ids to one shape: each inflate method builds its
 * layout detached and passes the root to bind, which resolves the ids in a fixed order. The
 * properties are plain View, so a caller casts each to the type its layout declares, as
 * CustomServerViewHolder does.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import com.oblavel.bitbak2024.R

/**
 * Views of three dialogs that share ids: connect loading ([inflateIntConLoading]), disconnect
 * ([inflateDisconnect]) and update ([inflateUpdate]); the custom-server row is built with the
 * constructor. Each layout's comment says which view plays which part; the view types differ, so
 * callers cast.
 */
class DialogBinding(
    val root: View,
    val primaryView: View,
    val secondaryView: View,
    val statusView: View,
    val contentView: View,
    val iconView: View,
) {
    companion object {
        fun inflateIntConLoading(inflater: LayoutInflater): DialogBinding =
            bind(inflater.inflate(R.layout.dialog_int_con_loading, null, false))

        fun inflateDisconnect(inflater: LayoutInflater): DialogBinding =
            bind(inflater.inflate(R.layout.dialog_disconnect, null, false))

        fun inflateUpdate(inflater: LayoutInflater): DialogBinding =
            bind(inflater.inflate(R.layout.dialog_update, null, false))

        /**
         * Every layout bound here must contain all five ids, because a missing one fails at
         * construction.
         */
        private fun bind(root: View): DialogBinding = DialogBinding(
            root,
            root.findViewById(R.id.primaryView),
            root.findViewById(R.id.secondaryView),
            root.findViewById(R.id.statusView),
            root.findViewById(R.id.contentView),
            root.findViewById(R.id.iconView),
        )
    }
}
