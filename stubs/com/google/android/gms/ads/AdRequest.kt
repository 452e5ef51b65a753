// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads

/** An ad request (targeting is not modelled). */
open class AdRequest protected constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
