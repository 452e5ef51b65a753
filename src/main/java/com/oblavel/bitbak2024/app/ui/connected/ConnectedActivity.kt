/*
 * Shows the connected server's flag and name from the intent extras, and binds share and close to
 * ShareCloseClickListener modes 0 and 1.
 */
package com.oblavel.bitbak2024.app.ui.connected

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.listeners.ShareCloseClickListener
import coil.decode.SvgDecoder
import coil.load
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.databinding.ActivityConnectedBinding

/** Shows the server the tunnel is connected to: the extras "flag" (an image URL or resource) and "name". */
class ConnectedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityConnectedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        @Suppress("DEPRECATION")
        val flag = intent.extras?.get("flag")
        // A missing flag extra loads the default flag, and a failed load falls back to it too.
        binding.ivFlag.load(flag ?: R.drawable.flag_default) {
            // The flags are SVG; other images fall through to the default decoders.
            decoderFactory(SvgDecoder.Factory())
            error(R.drawable.flag_default)
        }
        // A missing name shows as empty text.
        binding.tvName.text = intent.getStringExtra("name").orEmpty()

        binding.btnShare.setOnClickListener(ShareCloseClickListener(this, 0))
        binding.btnClose.setOnClickListener(ShareCloseClickListener(this, 1))
    }
}
