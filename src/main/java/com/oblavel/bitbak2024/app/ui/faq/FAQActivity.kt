/*
 * Lists five fixed question and answer pairs from string resources in a vertical RecyclerView,
 * using RecyclerAdapter in mode 0.
 */
package com.oblavel.bitbak2024.app.ui.faq

import adapters.FaqItem
import adapters.RecyclerAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.databinding.ActivityFaqBinding

/** The questions and answers about using the app. */
class FAQActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFaqBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This screen uses mode 0; ServerActivity builds the same adapter with mode 1.
        val adapter = RecyclerAdapter(0)
        // The context and items are set before the adapter is attached, so its first layout
        // already has them.
        adapter.context = this
        adapter.items = listOf(
            FaqItem(getString(R.string.scr_faq_q1), getString(R.string.scr_faq_a1)),
            FaqItem(getString(R.string.scr_faq_q2), getString(R.string.scr_faq_a2)),
            FaqItem(getString(R.string.scr_faq_q3), getString(R.string.scr_faq_a3)),
            FaqItem(getString(R.string.scr_faq_q4), getString(R.string.scr_faq_a4)),
            FaqItem(getString(R.string.scr_faq_q5), getString(R.string.scr_faq_a5)),
        )
        binding.rvFaq.layoutManager = LinearLayoutManager(this)
        binding.rvFaq.adapter = adapter
    }
}
