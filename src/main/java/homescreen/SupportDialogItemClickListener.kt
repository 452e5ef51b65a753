/*
 * Handles a tap on one of the three fixed support topics. Every option view is restyled so that
 * only the tapped one looks selected, and the custom entry is reset and hidden. The two shared Ref
 * holders are then written; SupportDialogLinkListener reads the same refs to learn that a topic
 * was picked and what its text is.
 */
package homescreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.databinding.ServerLayoutBinding
import kotlin.jvm.internal.Ref

/**
 * Picks support topic [index] (0 to 2) in the support dialog: highlights its option, hides the
 * custom-text input and remembers the topic's text for SupportDialogLinkListener.
 */
class SupportDialogItemClickListener(
    val itemSelectedRef: Ref.BooleanRef,
    val binding: ServerLayoutBinding,
    val selectedTextRef: Ref.ObjectRef<String>,
    val activity: MainActivity,
    val index: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Index must be 0 to 2. A larger index still restyles every option as unselected, then
        // throws at options[index].
        val options = listOf(binding.consFirstOption, binding.consSecondOption, binding.consThirdOption)
        options.forEachIndexed { i, option ->
            option.setBackgroundResource(if (i == index) R.drawable.server_bg_border_selected else R.drawable.server_bg_border)
        }
        binding.consPlaceholder.setBackgroundResource(R.drawable.server_bg_border)
        binding.edPlaceholder.visibility = View.GONE
        binding.btnAddCustom.visibility = View.GONE
        itemSelectedRef.element = true
        // The stored text is the first TextView found depth-first inside the option. An option
        // that holds no TextView stores an empty string.
        selectedTextRef.element = firstText(options[index]) ?: ""
    }

    /**
     * A TextView answers with its own text, a ViewGroup tries its children in order and returns
     * the first non-null answer, and any other view gives null.
     */
    private fun firstText(view: View): String? = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }
}
