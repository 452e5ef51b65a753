// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.initialization

/** The start-up state of every ad adapter, by adapter class name. */
class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)
