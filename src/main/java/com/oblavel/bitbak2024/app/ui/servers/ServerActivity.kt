/*
 * Builds the server picker in one lifecycle coroutine. First it shows a plain row for each
 * location's servers. Then it fetches the custom servers, measures their delays in parallel on the
 * IO dispatcher, hands them to the adapter and hides the progress bar. A tap on a location row
 * publishes a PassServerData through EventRelay and closes the screen. Separately, onCreate
 * compares this build's version with the backend's and covers the screen with a non-cancelable
 * update dialog when an update is forced.
 */
package com.oblavel.bitbak2024.app.ui.servers

import adapters.RecyclerAdapter
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.DialogClickListener
import app.server.PassServerData
import app.server.EventRelay
import com.oblavel.bitbak2024.app.App
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import com.oblavel.bitbak2024.app.model.CustomServer
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.ActivityServerBinding
import com.oblavel.bitbak2024.databinding.DialogBinding
import container.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import libv2ray.Libv2ray
import servers.ServerCatalog
import java.util.Locale

/**
 * The screen that lists the servers to pick from: every server of every location the backend
 * offers (a tap publishes the "passServerData" event), then the backend's custom servers with
 * their measured delay (a tap publishes the server, customservers.CustomServerClickListener).
 * Either pick closes the screen. While the backend forces an update to a newer version, the update
 * dialog covers the list.
 */
class ServerActivity : AppCompatActivity() {

    val tag = "ServerActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val adapter = RecyclerAdapter(1)
        adapter.context = this
        // The list starts empty so it is attached while the servers load.
        adapter.items = emptyList()
        binding.rvServers.layoutManager = LinearLayoutManager(this)
        binding.rvServers.adapter = adapter
        // lifecycleScope cancels the loading when the activity is destroyed. The steps run in
        // order, so custom servers are fetched only after the location rows exist.
        lifecycleScope.launch {
            showLocations(binding.locationsLayout, ServerCatalog.fetchLocations())
            adapter.items = loadServers()
            // The whole list is replaced at once, so every row is redrawn.
            adapter.notifyDataSetChanged()
            binding.progressBar.visibility = View.GONE
        }

        // Example: backend version 21.0 with forceUpdate true shows the dialog; version 20.0, or
        // forceUpdate null or false, does not.
        if ("20.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
            showInvalidUpdateDialog()
        }
    }

    /** One row per server of each location, "Location - Server". */
    private fun showLocations(layout: LinearLayout, locations: List<LocationModel>) {
        for (location in locations) {
            // Each row keeps its own location and index, so the event names the server by its
            // position within that location.
            location.servers.forEachIndexed { index, server ->
                val row = TextView(this)
                row.text = location.name + " - " + server.name
                row.setTextColor(Color.WHITE)
                row.textSize = 16f
                // setPadding takes pixels, not dp.
                row.setPadding(0, 24, 0, 24)
                row.setOnClickListener {
                    // The screen closes right after the pick is published.
                    EventRelay.publisher.onNext(PassServerData(location, index))
                    finish()
                }
                layout.addView(row)
            }
        }
    }

    /**
     * The backend's custom servers, each delay measured at once. The row reads the first three
     * digits of ping, so the delay is zero-padded; an unreachable server shows as the slowest.
     */
    private suspend fun loadServers(): List<CustomServer> {
        val rows = ServerCatalog.fetchCustomServers()
        return coroutineScope {
            // Each server gets its own async job, so the wait lasts about as long as the slowest
            // measurement. awaitAll returns the results in the original order. If one job throws,
            // coroutineScope cancels the rest and the exception leaves loadServers.
            rows.map { row ->
                async(Dispatchers.IO) {
                    val delay = Libv2ray.measureOutboundDelay(row.config)
                    // Delays outside 1..999 become 999. Example: 45 gives "045 ms", while 0, a
                    // negative value or 1500 gives "999 ms".
                    row.copy(ping = String.format(Locale.US, "%03d ms", if (delay in 1..999) delay else 999L))
                }
            }.awaitAll()
        }
    }

    /** This version may no longer be used: the only way on is the store page (DialogClickListener mode 2). */
    private fun showInvalidUpdateDialog() {
        try {
            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            // The transparent window background lets the layout's own shape show over a 40% dim.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val updateBinding = DialogBinding.inflateUpdate(dialog.layoutInflater)
            (updateBinding.statusView as TextView).text = if (App.language == "fa") {
                AppPreferences.Key.UPDATE_TEXT.getString()
            } else {
                AppPreferences.Key.ENGLISH_UPDATE_TEXT.getString()
            }
            // With the secondary button and icon hidden, only the primary button remains as a way
            // on.
            updateBinding.secondaryView.visibility = View.GONE
            updateBinding.iconView.visibility = View.GONE
            updateBinding.primaryView.setOnClickListener(DialogClickListener(2, dialog, this))
            dialog.setContentView(updateBinding.root)
            val layoutParams = updateBinding.contentView.layoutParams
            // Example: a screen 1080 px wide gives dialog content 972 px wide.
            layoutParams.width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            updateBinding.contentView.layoutParams = layoutParams
            // With both turned off, neither the back key nor a tap outside closes the dialog.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } catch (e: Exception) {
            // If building the dialog fails, the error is logged and the screen stays without the
            // dialog.
            ErrorLogger.logError(tag, "showInvalidUpdateDialog", e, "")
        }
    }
}
