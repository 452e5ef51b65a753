/*
 * A Runnable that binds the intent to this app's package and broadcasts it, so only receivers
 * inside the app, such as the one AppOpenAdManager.listen registers, get it.
 */
package ads

import android.content.Context
import android.content.Intent

/**
 * Sends [intent] (a "perform_action" broadcast whose extra "action" is "admob-init" or
 * "open-app-loaded") to this app when it runs; AppOpenAdManager.listen hears it. [kind] names the
 * caller: 0 an app-open ad loaded, 1 its load failed (load again), 2 the ads SDK started.
 */
class DelayedContextActionTask(
    private val context: Context,
    private val intent: Intent,
    private val kind: Int
) : Runnable {

    override fun run() {
        // This changes the passed intent itself, so every run sends the same package-bound intent.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}

/** The same task, run with the Application. */
typealias DelayedAppActionTask = DelayedContextActionTask
