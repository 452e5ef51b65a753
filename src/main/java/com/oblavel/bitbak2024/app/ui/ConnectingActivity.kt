/*
 * Runs the connect ad screen as a small state machine. onCreate wires three buttons to
 * ConnectingClickListener modes 0 to 2 and starts loadConnectInterstitial. Its outcome is an
 * InterstitialLoadCallback, handleConnectResult or an immediate ready state, and it leads to
 * showReadyToConnect or, once an ad is dismissed, showIdleState. The public boolean fields are the
 * state shared with the listeners and callbacks, which read them to decide what a tap or a
 * dismissal does. finishAndUpdateLimit is the way out that keeps the connection limit in step.
 */
package com.oblavel.bitbak2024.app.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ads.ConnectingClickListener
import app.ads.InterstitialLoadCallback
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.ActivityConnectingBinding

/**
 * Shows the connect interstitial around the start of the tunnel. MainActivity starts it with the
 * extra "Config" (the chosen server's address) when the ad goes before the tunnel; with
 * LOAD_ADS_BY_VPN the ad is loaded through the running tunnel instead.
 */
class ConnectingActivity : AppCompatActivity() {

    /**
     * Null until onCreate. Every show method returns early while it is null, after it has set its
     * flags.
     */
    var binding: ActivityConnectingBinding? = null
    val logTag = "ConnectingActivity"
    /**
     * showInterstitial does nothing while this is null.
     */
    var interstitialAd: InterstitialAd? = null

    /** Set once the user asked to connect, or when no ad stands in the way. */
    var connected = false

    /** The tunnel is not up although the ad step is over (LOAD_ADS_BY_VPN only). */
    var cannotConnect = false

    /** The dismissal of the ad sends the stop broadcast. */
    var pendingDisconnect = false

    /** The ad step is over and the connect button is shown. */
    var readyToConnect = false

    /** The dismissal of the ad closes the screen instead of going idle. */
    var closeAfterAd = false

    /** The idle layout is shown: the cancel button only closes the screen. */
    var idleLayoutShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityConnectingBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        // The listener tells the buttons apart by this number: 0 action, 1 cancel, 2 share.
        binding.actionButton.setOnClickListener(ConnectingClickListener(this, 0))
        binding.cancelButton.setOnClickListener(ConnectingClickListener(this, 1))
        binding.shareButton.setOnClickListener(ConnectingClickListener(this, 2))

        // The ad step starts as soon as the screen is created, with no tap needed.
        loadConnectInterstitial()
    }

    /**
     * Loads the connect interstitial: callback 0 is the ByVPN flow, 1 the WithOutVPN flow. With
     * the ad switched off the step ends as a failed load does.
     */
    private fun loadConnectInterstitial() {
        val byVpn = AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()
        val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()
        // An ad is tried only when INT_CON_ACTIVE is on and an ad unit is stored; otherwise one of
        // the branches below ends the step at once.
        if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean() && !adUnit.isNullOrEmpty()) {
            InterstitialAd.load(
                this,
                adUnit,
                AdManagerAdRequest.Builder().build(),
                InterstitialLoadCallback(this, if (byVpn) 0 else 1)
            )
        } else if (byVpn) {
            // In the ByVPN flow with no ad, the tunnel's current state decides the screen straight
            // away.
            handleConnectResult()
        } else {
            // Without the VPN flow and with no ad, nothing blocks the connect, so the screen
            // counts as connected.
            connected = true
            showReadyToConnect()
        }
    }

    /**
     * ByVPN flow without an ad: CONNECTION_STATUS false means the tunnel is up, so the user may
     * go on; otherwise the connection failed and the button leads to a new search (AUTO_CONNECT)
     * or to the server list.
     */
    fun handleConnectResult() {
        // Here false counts as a working tunnel: false leads to the connect button, true to the
        // failure layout.
        if (!AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
            connected = true
            showReadyToConnect()
            return
        }
        // The flag is set before the binding check, so it holds even without a view, and
        // showIdleState later leaves the action button alone.
        cannotConnect = true
        val binding = binding ?: return
        binding.progressBar.visibility = View.GONE
        binding.statusText.setText(R.string.not_connect)
        // With AUTO_CONNECT on the button offers another try; with it off it offers the location
        // list.
        binding.actionButton.text = if (AppPreferences.Key.AUTO_CONNECT.getBoolean()) {
            getString(R.string.scr_try_again)
        } else {
            getString(R.string.choose_location)
        }
        binding.actionButton.visibility = View.VISIBLE
    }

    /** The ad step is over: shows the connect button. */
    fun showReadyToConnect() {
        // The two layout flags are kept opposite here and in showIdleState, so only one layout
        // counts as current.
        readyToConnect = true
        idleLayoutShown = false
        val binding = binding ?: return
        binding.progressBar.visibility = View.GONE
        binding.statusText.setText(R.string.scr_ready)
        binding.actionButton.setText(R.string.scr_connect)
        binding.actionButton.visibility = View.VISIBLE
    }

    /** After the ad: shows the resulting state; the cancel button then only closes the screen. */
    fun showIdleState() {
        idleLayoutShown = true
        readyToConnect = false
        val binding = binding ?: return
        binding.progressBar.visibility = View.GONE
        binding.cancelButton.setText(R.string.scr_close)
        // After a failed connection the action button still leads to a new search or the list.
        if (cannotConnect) return
        binding.actionButton.visibility = View.INVISIBLE
        // connected picks the text: true shows connected and false shows disconnected.
        binding.statusText.setText(if (connected) R.string.state_connected else R.string.state_disconnected)
    }

    /** Shows the loaded interstitial; its InterstitialShowCallback carries the flow on. */
    fun showInterstitial() {
        interstitialAd?.show(this)
    }

    /**
     * Closes the screen. The time allowed for the connection is raised to the base
     * USER_CONNECTION_LIMIT if it is below it; a reward that raised it further is kept.
     */
    fun finishAndUpdateLimit() {
        // Example: a base of 30 and an increased value of 0 make the increased value 30; an
        // increased value of 60 from a reward stays 60.
        val limit = AppPreferences.Key.USER_CONNECTION_LIMIT.getInt()
        if (AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.getInt() < limit) {
            AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(limit)
        }
        finish()
    }

    /** Whether this app's process is the foreground one. */
    fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null; the "== true" check turns that case into false.
        return activityManager.runningAppProcesses?.any {
            it.processName == packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
    }
}
