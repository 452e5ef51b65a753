// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

/**
 * The stand-in's own state: whether an ad request fills. Only a test's own call changes it; by
 * default every load answers "No fill", as an ad network with no ads to give would.
 */
object AdsStandIn {

    /** Whether loads started from now on fill. */
    @JvmStatic
    var fill = false

    /** The error a load that does not fill answers with (code 3 is the SDK's "no fill"). */
    internal fun noFill() = LoadAdError(3, "No fill", "com.google.android.gms.ads")

    /** Answers [callback] on the main looper, with an ad from [make] when the load fills. */
    internal fun <T> answer(callback: AdLoadCallback<T>, make: () -> T) {
        val filled = fill
        // Answered on the next main-looper turn, no request sent; the SDK fetches from its
        // servers.
        Handler(Looper.getMainLooper()).post {
            if (filled) callback.onAdLoaded(make()) else callback.onAdFailedToLoad(noFill())
        }
    }
}
