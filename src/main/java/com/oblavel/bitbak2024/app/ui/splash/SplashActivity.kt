package com.oblavel.bitbak2024.app.ui.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.splash.task.ConnectionCheck
import com.oblavel.bitbak2024.app.App
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.oblavel.bitbak2024.databinding.ActivitySplashBinding
import container.AppContainer
import kotlin.jvm.internal.Ref
import network.ConnectionCallback
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The launcher: checks that the backend answers (ConnectionCheck, then ConnectionCallback runs
 * SplashDelayTask), which fetches the settings and moves on with [navigateToMain].
 */
class SplashActivity : AppCompatActivity() {

    var binding: ActivitySplashBinding? = null

    val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        App.instance.appOpenAdManager.listen(this)

        val handler = Handler(Looper.getMainLooper())
        // Set by whichever comes first, the backend's answer or the timeout; the other then does nothing.
        val settled = Ref.BooleanRef()
        val timeoutRunnable = Runnable {
            if (!settled.element) {
                settled.element = true
                ConnectionCallback.fail(this, 3)
            }
        }
        handler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_MS)
        val request = Request.Builder().url(AppContainer.getBaseUrl()).build()
        ConnectionCheck(OkHttpClient(), request, handler, timeoutRunnable, this, settled).check()
    }

    companion object {
        private const val CONNECTION_TIMEOUT_MS = 10000L

        /** Opens the smart splash when SMART_ACTIVE is on, else the home screen, and closes [activity]. */
        fun navigateToMain(activity: Activity) {
            val next = if (AppPreferences.Key.SMART_ACTIVE.getBoolean()) SecondSplashActivity::class.java else MainActivity::class.java
            activity.startActivity(Intent(activity, next))
            activity.finish()
        }
    }
}
