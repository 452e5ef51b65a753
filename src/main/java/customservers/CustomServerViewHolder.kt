/*
 * Maps a custom-server row's DialogBinding onto named, typed views once per holder, so binding a
 * recycled row needs no casts.
 */
package customservers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oblavel.bitbak2024.databinding.DialogBinding

/**
 * An R.layout.custom_server_row card, as RecyclerAdapter binds it: signal icon, flag, divider,
 * the card again as the clickable container, and the title.
 */
class CustomServerViewHolder(binding: DialogBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Each cast throws at creation if the row's view has another type.
     */
    val signal = binding.primaryView as ImageView
    val flag = binding.secondaryView as ImageView
    val container: View = binding.contentView
    val title = binding.iconView as TextView
}
