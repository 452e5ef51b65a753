package com.oblavel.bitbak2024.app.ui.smartsplash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import app.ads.DisconnectInterstitialLoadCallback
import app.ads.smartsplash.AnswerItem
import app.ads.smartsplash.ShowAnswerAction
import app.ads.smartsplash.SmartSplashAdTask
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.ActivitySecondSplashBinding
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.jvm.internal.Ref
import tasks.SplashRunnable

/**
 * The smart splash (SMART_ACTIVE): loads the smart interstitial, shows it once loaded and then
 * goes on to MainActivity. SmartSplashAdTask checks once a second and gives up after 13 checks.
 * The smart disconnect interstitial is loaded here too, for MainActivity to show later.
 */
class SecondSplashActivity : AppCompatActivity() {

    val tag = "SecondSplashActivity"

    lateinit var binding: ActivitySecondSplashBinding

    /** Set once the smart ad loaded, failed, showed or was dismissed. */
    var adResponded = false
    var adShowing = false

    /** Set when the user leaves with Back: a disconnect ad that loads afterwards is dropped. */
    var skipAd = false
    var smartInterstitialAd: InterstitialAd? = null

    /** The smart disconnect interstitial (also kept in InterstitialHolder). */
    var interstitialAd: InterstitialAd? = null

    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecondSplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this) {
            skipAd = true
            goNext()
        }
        ShowAnswerAction(this, AnswerItem(getString(R.string.splash_smart_answer))).invoke()

        // With the smart ads loaded together, the disconnect ad does not wait for the smart ad's answer.
        if (AppPreferences.Key.LOAD_SMART_TOGETHER.getBoolean() &&
            AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() != null &&
            AppPreferences.Key.INT_SMART_DISCONNECT_ACTIVE.getBoolean() &&
            AppPreferences.Key.APP_LAUNCH_COUNT.getInt() >= AppPreferences.Key.INT_SMART_DISCONNECT_INTERVAL.getInt()
        ) {
            loadDisconnectInterstitial()
        }
        val checking = Ref.BooleanRef().apply { element = true }
        val loaded = Ref.BooleanRef()
        val checks = Ref.IntRef()
        timer.schedule(timerTask { SmartSplashAdTask(checking, this@SecondSplashActivity, checks, loaded).run() }, 1000, 1000)
        SplashRunnable(2, this, loaded).run()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /** Loads the smart disconnect interstitial (INTERSTITIAL_SMART_DISCONNECT_AD_UNIT). */
    fun loadDisconnectInterstitial() {
        val adUnit = AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() ?: return
        InterstitialAd.load(this, adUnit, AdRequest.Builder().build(), DisconnectInterstitialLoadCallback(this, 1))
    }

    /** Opens MainActivity and closes the smart splash, once. */
    fun goNext() {
        if (isFinishing) return
        timer.cancel()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        private const val STEP_DELAY_MS = 40L

        /**
         * Writes [text] into [view], [step] characters at a time every [stepDelayMs] ms (null:
         * 40 ms), until all is shown or [activity] finishes.
         */
        fun showText(activity: Activity, view: TextView, text: String, stepDelayMs: Long?, step: Int) {
            val handler = Handler(Looper.getMainLooper())
            var shown = 0
            handler.post(object : Runnable {
                override fun run() {
                    if (activity.isFinishing) return
                    shown = minOf(text.length, shown + step.coerceAtLeast(1))
                    view.text = text.substring(0, shown)
                    if (shown < text.length) handler.postDelayed(this, stepDelayMs ?: STEP_DELAY_MS)
                }
            })
        }
    }
}
