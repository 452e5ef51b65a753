/*
 * Runs a posted step of the smart splash. Only kind 2 acts, loading an interstitial with
 * SmartAdLoadCallback, which shares [loadedFlag] with whoever posted this runnable.
 */
package tasks

import app.ads.smartsplash.SmartAdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import kotlin.jvm.internal.Ref

/**
 * Kind 2 (the first try and each retry) loads the smart interstitial
 * (INTERSTITIAL_CONNECT_AD_UNIT) for [activity]; SmartAdLoadCallback raises [loadedFlag] when it
 * loads. Nothing loads once the splash is closing; without an ad unit the splash moves on.
 */
class SplashRunnable(val kind: Int, val activity: SecondSplashActivity, val loadedFlag: Ref.BooleanRef) : Runnable {
    override fun run() {
        // Any other kind, or an activity that is finishing, makes the run do nothing, so a late
        // retry cannot load an ad for a closed screen.
        if (kind != 2 || activity.isFinishing) return
        val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()
        if (adUnit == null) {
            activity.goNext()
            return
        }
        InterstitialAd.load(activity, adUnit, AdRequest.Builder().build(), SmartAdLoadCallback(activity, loadedFlag))
    }
}
