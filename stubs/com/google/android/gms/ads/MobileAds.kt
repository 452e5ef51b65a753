// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Starts the SDK. */
object MobileAds {

    /**
     * Answers [listener] on the main looper with the status of the one adapter here, the SDK
     * itself: ready, with the time the answer took as its latency.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val started = SystemClock.elapsedRealtime()
        Handler(Looper.getMainLooper()).post {
            val latency = (SystemClock.elapsedRealtime() - started).toInt()
            // Always ready with this one entry, where the SDK also lists each mediation adapter
            // the app includes.
            val status = AdapterStatus(AdapterStatus.State.READY, "Stand-in SDK, no ad network", latency)
            listener.onInitializationComplete(InitializationStatus(mapOf(MobileAds::class.java.name to status)))
        }
    }
}
