/*
 * Receives the result of an app-open ad load for an AppOpenAdManager. On success it stores the ad
 * and its load time on the manager; on failure it only clears the loading flag. Both paths
 * schedule a delayed intent through DelayedContextActionTask after 500 ms and log an analytics
 * event.
 */
package ads

import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.os.bundleOf
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback
import java.util.Date

class AppOpenLoadCallback(private val adManager: AppOpenAdManager, private val context: Context) :
    AppOpenAdLoadCallback() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        val i = Intent("perform_action")
        i.putExtra("action", "admob-init")
        Handler().postDelayed(DelayedContextActionTask(context, i, 1), 500)
        // isLoadingAd is cleared on both the failure and success paths, so the flag never stays
        // set once a load has finished.
        adManager.isLoadingAd = false
        AnalyticsHelper.logEvent(
            bundleOf(
                "label" to "AppOpen",
                "detail" to ""
            ), "AppOpenAdFailedToLoad20.0"
        )
    }

    override fun onAdLoaded(ad: AppOpenAd) {
        val i = Intent("perform_action")
        i.putExtra("action", "open-app-loaded")
        Handler().postDelayed(DelayedContextActionTask(context, i, 0), 500)
        adManager.appOpenAd = ad
        adManager.isLoadingAd = false
        // Records the load moment in epoch milliseconds from Date().time, set together with the ad
        // itself.
        adManager.loadTime = Date().time
        AnalyticsHelper.logEvent(
            bundleOf(
                "label" to "AppOpen",
                "detail" to ""
            ), "AppOpenAdLoaded20.0"
        )
    }
}
