/*
 * A delayed step that calls handleConnectResult on the connecting screen, unless that activity is
 * finishing or already destroyed when the step runs.
 */
package app.ads

import com.oblavel.bitbak2024.app.ui.ConnectingActivity

/**
 * Posted a second after the ByVPN connect interstitial appears (kind 2): the connecting screen
 * turns to the result of the connection under the ad, so it is in place when the ad closes.
 */
class ConnectedStateRunnable(private val activity: ConnectingActivity, private val kind: Int) : Runnable {

    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.handleConnectResult()
    }
}
