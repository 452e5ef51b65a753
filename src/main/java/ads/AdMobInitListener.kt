/*
 * Reacts to the ads SDK finishing initialization. It logs each adapter's description and latency
 * under the tag CCPK, then builds an intent whose action extra is "admob-init". That intent is
 * passed, with the app, to a DelayedAppActionTask that runs one second later.
 */
package ads

import android.content.Intent
import android.os.Handler
import android.util.Log
import com.oblavel.bitbak2024.app.App
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdMobInitListener(private val app: App) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        val statusMap: Map<String, AdapterStatus> = initializationStatus.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            val status: AdapterStatus? = statusMap[adapterClass]
            Log.d(
                "CCPK", String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass, status!!.description, status.latency
                )
            )
        }
        val i = Intent("perform_action")
        i.putExtra("action", "admob-init")
        // The task is posted with a 1000 ms delay rather than run here, so the follow-up action
        // happens only after this callback has returned.
        Handler().postDelayed(DelayedAppActionTask(app, i, 2), 1000)
    }
}
