// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.admanager

import com.google.android.gms.ads.AdRequest

/** An Ad Manager ad request (targeting is not modelled). */
class AdManagerAdRequest private constructor() : AdRequest() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
