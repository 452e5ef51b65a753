/*
 * Binds three layouts that share four ids to one shape: each inflate method builds its layout
 * detached and hands the root to bind. The named getters are aliases for the stop confirmation, so
 * contentLayout is actionView and confirmButton is primaryView, and they return the same views
 * whichever layout was inflated. Only messageView is typed; callers cast the others.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.oblavel.bitbak2024.R

/**
 * Views of three dialogs that share ids: the stop confirmation ([inflate]), the auto-connect
 * search ([inflateAutoConnect]) and rate-us ([inflateRateUs]). Each layout's comment says which
 * view plays which part; the view types differ, so callers cast.
 */
class DisconnectDialogBinding(
    val root: View,
    val primaryView: View,
    val messageView: TextView,
    val secondaryView: View,
    val actionView: View,
) {
    /** The stop confirmation's body. */
    val contentLayout: View get() = actionView

    /** The stop confirmation's question. */
    val messageText: TextView get() = messageView

    /** The stop confirmation's cancel button. */
    val cancelButton: View get() = secondaryView

    /** The stop confirmation's confirm button. */
    val confirmButton: View get() = primaryView

    companion object {
        fun inflate(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.disconnect_dialog, null, false))

        fun inflateAutoConnect(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.disconnect_dialog_auto_connect, null, false))

        fun inflateRateUs(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.disconnect_dialog_rate_us, null, false))

        /**
         * The order of lookups matches the constructor's parameters; each of the three layouts
         * must contain all four ids, or construction fails on the missing one.
         */
        private fun bind(root: View): DisconnectDialogBinding = DisconnectDialogBinding(
            root,
            root.findViewById(R.id.primaryView),
            root.findViewById(R.id.messageView),
            root.findViewById(R.id.secondaryView),
            root.findViewById(R.id.actionView),
        )
    }
}
