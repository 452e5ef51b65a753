// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads

/** Why an ad could not load or show. */
open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

/** Why an ad could not load. */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
