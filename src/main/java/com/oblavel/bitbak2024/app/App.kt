/*
 * Sets up the process: it records itself and the application context, lets Hilt's generated base
 * class run its own onCreate, then starts the Mobile Ads SDK with a listener that gets this app.
 * The companion gives static access to the instance and the selected language.
 */
package com.oblavel.bitbak2024.app

import android.app.Application
import ads.AdMobInitListener
import ads.AppOpenAdManager
import appcontext.AppContext
import com.google.android.gms.ads.MobileAds
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import dagger.hilt.android.HiltAndroidApp

/**
 * The application: keeps the application context for the preferences store and services, and
 * starts the ads SDK (AdMobInitListener then dispatches "admob-init" to [appOpenAdManager]).
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App() {

    /** The app-open ad, shown over the splash (SplashActivity listens for it). */
    val appOpenAdManager = AppOpenAdManager()

    override fun onCreate() {
        // instance and AppContext are set before super.onCreate, so anything Hilt creates during
        // that call can already read them.
        instance = this
        AppContext.init(this)
        super.onCreate()
        // Ads are initialised last, once the context and preferences are reachable.
        MobileAds.initialize(this, AdMobInitListener(this))
    }

    companion object {
        lateinit var instance: App
            /**
             * Only App can assign it. Reading it before onCreate throws
             * UninitializedPropertyAccessException.
             */
            private set

        /** The selected language code ("fa", "en", ...); "en" until the context is known. */
        val language: String
            get() = if (AppContext.getOrNull() == null) "en" else AppPreferences.Key.LANGUAGE_SELECTED.getString() ?: "en"
    }
}
