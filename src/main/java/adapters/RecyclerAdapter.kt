/*
 * Feeds a RecyclerView either FAQ rows (kind 0) or custom-server rows (any other kind) from a
 * single untyped items list. onCreateViewHolder inflates the layout for the kind and looks up each
 * required child view, throwing if one is absent. onBindViewHolder casts items to the matching
 * element type and fills the holder. Both items and context are lateinit, so they must be assigned
 * before the RecyclerView asks for a count or a view. Binding errors are caught and logged, so one
 * bad row does not stop the list.
 */
package adapters

import app.listeners.SvgDecoderFactory
import coil.Coil
import coil.request.ImageRequest
import com.oblavel.bitbak2024.databinding.DialogBinding
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.cv.TextViewMedium
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.google.android.material.card.MaterialCardView
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import customservers.CustomServerClickListener
import customservers.CustomServerViewHolder
import com.oblavel.bitbak2024.app.model.CustomServer

/**
 * kind is fixed at construction and picks both the layout and the element type, so one adapter
 * never mixes row kinds and viewType is ignored.
 */
class RecyclerAdapter(val kind: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must hold FaqItem elements when kind is 0 and CustomServer elements otherwise; the casts
     * below do not check element type, so a mismatch only surfaces as a caught ClassCastException
     * when a field is read.
     */
    lateinit var items: List<Any?>
    /**
     * Used only to get the LayoutInflater in onCreateViewHolder.
     */
    lateinit var context: Context

    override fun getItemCount(): Int {
        return when (kind) {
            0 -> items.size
            else -> items.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val list = items as List<FaqItem>
                // This holder cast is outside the try, so a holder of the other type throws out of
                // onBindViewHolder instead of being logged.
                val viewHolder = holder as FaqViewHolder
                // If reading the item fails, the exception is logged and a recycled holder keeps
                // the text it showed for its previous row.
                try {
                    viewHolder.question.text = list[position].question
                    viewHolder.answer.text = list[position].answer
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("FAQRecyclerAdapter/onBindViewHolder", "kotlin.Unit")
                }
            }
            else -> {
                val list = items as List<CustomServer>
                val viewHolder = holder as CustomServerViewHolder
                try {
                    // This default label is also kept for any cloud value other than the four
                    // listed below.
                    var internetName = "MCI"
                    when (list[position].cloud) {
                        "cloud1" -> internetName = "WIFI"
                        "cloud2" -> internetName = "MCI"
                        "cloud3" -> internetName = "MTN"
                        "cloud4" -> internetName = "OTHERS"
                    }

                    // The preference flag picks the title format: for country "DE", cloud "cloud1"
                    // and name "A", the title is "DE-WIFI-A" when the flag is set and
                    // "DE-cloud1-A" when it is not.
                    val isIranianUser = AppPreferences.Key.IS_IRANIAN_USER.getBoolean()
                    try {
                        if (isIranianUser) {
                            viewHolder.title.text = list[position].country + "-" + internetName + "-" + list[position].name
                        } else {
                            viewHolder.title.text = list[position].country + "-" + list[position].cloud + "-" + list[position].name
                        }

                        val flagImageView = viewHolder.flag
                        val flagUrl = list[position].flagUrl
                        // Coil loads the flag image asynchronously straight into the ImageView,
                        // using the SvgDecoderFactory as decoder; enqueue returns at once, so
                        // binding does not wait for the image.
                        val imageLoader = Coil.imageLoader(flagImageView.context)
                        val request = ImageRequest.Builder(flagImageView.context)
                        request.data(flagUrl)
                        request.target(flagImageView)
                        request.decoderFactory(SvgDecoderFactory(8))
                        imageLoader.enqueue(request.build())

                        // The leading digits are parsed, so "123 ms" gives 123, "12 ms" 12 and
                        // "1234" 1234. Text that does not start with a digit throws, which is
                        // caught by the outer try, and then neither the signal icon nor the click
                        // listener is set.
                        val ping = list[position].ping.takeWhile { it.isDigit() }.toInt()
                        val signalView = viewHolder.signal
                        try {
                            // The three ranges cover every Int, so exactly one icon is set: a ping
                            // of 650 gives the medium icon, and exactly 800 also gives medium.
                            when {
                                ping > 800 -> signalView.setImageResource(R.drawable.hero_server_signal_low)
                                ping in 500..800 -> signalView.setImageResource(R.drawable.hero_server_signal_medium)
                                ping < 500 -> signalView.setImageResource(R.drawable.hero_server_signal_full)
                            }

                            // The listener receives this adapter and the position at bind time.
                            viewHolder.container.setOnClickListener(CustomServerClickListener(this, position))

                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("CustomServerAdapter/onBindViewHolder", "kotlin.Unit")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("CustomServerAdapter/onBindViewHolder", "kotlin.Unit")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("CustomServerAdapter/onBindViewHolder", "kotlin.Unit")
                }
            }
        }
    }

    /**
     * Lookups run in a fixed order and missingId is advanced before each one, so the thrown
     * exception names the first absent id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (kind) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.faq_row, parent, false)
                // Id of the child view that is checked next; reported if it is missing
                var missingId = R.id.ivExpand
                // ivExpand only has to exist; the holder keeps just the question and answer views.
                if (ViewBindings.findChildViewById<ImageView>(view, R.id.ivExpand) != null) {
                    missingId = R.id.tvAnswer
                    val answer = ViewBindings.findChildViewById<TextViewRegular>(view, R.id.tvAnswer)
                    if (answer != null) {
                        missingId = R.id.tvQuestion
                        val question = ViewBindings.findChildViewById<TextViewMedium>(view, R.id.tvQuestion)
                        if (question != null) {
                            // The row's root must be a MaterialCardView; any other root type
                            // throws ClassCastException.
                            val cardView = view as MaterialCardView
                            return FaqViewHolder(cardView).also {
                                it.question = question
                                it.answer = answer
                            }
                        }
                    }
                }
                // getResourceName turns the numeric id into its resource name so that the message
                // is readable.
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.custom_server_row, parent, false)
                // Id of the child view that is checked next; reported if it is missing
                var missingId = R.id.server_signal
                // These are the same ordered checks as kind 0, by the custom-server row's ids.
                val iconImage = ViewBindings.findChildViewById<ImageView>(view, R.id.server_signal)
                if (iconImage != null) {
                    missingId = R.id.server_flag
                    val flagImage = ViewBindings.findChildViewById<ImageView>(view, R.id.server_flag)
                    if (flagImage != null) {
                        missingId = R.id.server_divider
                        val divider = ViewBindings.findChildViewById<View>(view, R.id.server_divider)
                        if (divider != null) {
                            missingId = R.id.server_container
                            if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.server_container) != null) {
                                val cardView = view as MaterialCardView
                                missingId = R.id.server_title
                                val titleView = ViewBindings.findChildViewById<TextViewMedium>(view, R.id.server_title)
                                if (titleView != null) {
                                    // Builds a DialogBinding with the card view as root and as the
                                    // fifth argument, plus the signal, flag, divider and title
                                    // views.
                                    val binding = DialogBinding(cardView, iconImage, flagImage, divider, cardView, titleView)
                                    return CustomServerViewHolder(binding)
                                }
                            }
                        }
                    }
                }
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
        }
    }
}
