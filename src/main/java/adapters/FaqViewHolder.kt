/*
 * A FAQ card holder whose tap switches the answer between VISIBLE and GONE, and turns the ivExpand
 * arrow 180 degrees while the answer is shown.
 */
package adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.oblavel.bitbak2024.R

/** An R.layout.faq_row card; RecyclerAdapter sets question and answer. A tap shows or hides the answer. */
class FaqViewHolder(card: MaterialCardView) : RecyclerView.ViewHolder(card) {

    /**
     * Both views are assigned from outside; a tap before answer is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var question: TextView
    lateinit var answer: TextView

    init {
        val expand = card.findViewById<ImageView>(R.id.ivExpand)
        card.setOnClickListener {
            val open = answer.visibility != View.VISIBLE
            answer.visibility = if (open) View.VISIBLE else View.GONE
            expand.rotation = if (open) 180f else 0f
        }
    }
}
