/*
 * Shows the screen while the tunnel is stopped without VPN ads. onCreate binds OK and close to
 * DisconnectClickListener modes 0 and 1, then runs DisconnectRunnable mode 0 straight away.
 * finishDisconnect reveals the OK button once that work is over. The activity is also the reward
 * listener for the rewarded disconnect ad, which it and the runnable share through the ad fields.
 */
package com.oblavel.bitbak2024.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ads.DisconnectClickListener
import app.ads.DisconnectRunnable
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.ActivityDisconnectingBinding

/**
 * Stops the tunnel and then shows the disconnect ad (rewarded interstitial first, else the
 * interstitial) once the user taps OK. Started by the disconnect path without LOAD_ADS_BY_VPN.
 */
class DisConnectingActivity : AppCompatActivity(), OnUserEarnedRewardListener {

    var binding: ActivityDisconnectingBinding? = null
    val tag = "DisConnectingActivity"
    var interstitialAd: InterstitialAd? = null
    var rewardedInterstitialAd: RewardedInterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDisconnectingBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        binding.btnOK.setOnClickListener(DisconnectClickListener(this, 0))
        binding.btnClose.setOnClickListener(DisconnectClickListener(this, 1))

        // run() is called directly, so the runnable's first step happens inside onCreate on the
        // main thread rather than being posted.
        DisconnectRunnable(this, 0).run()
    }

    /** The tunnel is stopped and the ad step is over: shows the OK button. */
    fun finishDisconnect() {
        // Nothing changes if this is called before onCreate has set binding.
        val binding = binding ?: return
        binding.progressBar.visibility = View.GONE
        binding.txtDescription.setText(R.string.state_disconnected)
        binding.btnOK.visibility = View.VISIBLE
    }

    /**
     * The rewarded disconnect ad gives what MainActivity's reward gives: twice the base time
     * for the connection.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // Example: a base limit of 30 gives an increased limit of 60. Any earlier increased value
        // is replaced, not added to.
        AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
            AppPreferences.Key.USER_CONNECTION_LIMIT.getInt() * 2
        )
        Toast.makeText(applicationContext, R.string.reward_earned, Toast.LENGTH_LONG).show()
        // The event is logged with kind "reward" and screen "DisConnectingActivity".
        AnalyticsHelper.logAdShown(this, "reward")
    }
}
