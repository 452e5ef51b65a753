/*
 * Gives the support dialog typed access to its views: the content layout, the three topic rows and
 * the free-text row, the text input, the add button and the send and close buttons. inflate builds
 * the layout once without a parent and looks each view up by id, in the constructor's order.
 */
package com.oblavel.bitbak2024.databinding

import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular

/**
 * Views of the support dialog (R.layout.server_layout): three topics, the free-text option with its
 * input and add button, send (`button1`) and close (`button2`).
 */
class ServerLayoutBinding(
    val root: LinearLayoutCompat,
    val contentLayout: LinearLayoutCompat,
    val consFirstOption: ConstraintLayout,
    val consSecondOption: ConstraintLayout,
    val consThirdOption: ConstraintLayout,
    val consPlaceholder: ConstraintLayout,
    val edPlaceholder: EditText,
    val btnAddCustom: ButtonRegular,
    val button1: ButtonRegular,
    val button2: ButtonRegular,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ServerLayoutBinding {
            // The cast throws unless the root is a LinearLayoutCompat; every id must exist in the
            // layout, since each property is non-null and a missing view fails here.
            val root = inflater.inflate(R.layout.server_layout, null, false) as LinearLayoutCompat
            return ServerLayoutBinding(
                root,
                root.findViewById(R.id.contentLayout),
                root.findViewById(R.id.consFirstOption),
                root.findViewById(R.id.consSecondOption),
                root.findViewById(R.id.consThirdOption),
                root.findViewById(R.id.consPlaceholder),
                root.findViewById(R.id.edPlaceholder),
                root.findViewById(R.id.btnAddCustom),
                root.findViewById(R.id.button1),
                root.findViewById(R.id.button2),
            )
        }
    }
}
