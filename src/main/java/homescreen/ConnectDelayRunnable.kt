/*
 * Any kind other than 1 does nothing when run, so posting another kind is a silent no-op.
 */
package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity

/**
 * Posted by showIntConLoadingDialog CONNECT_DELAY s (+ 500 ms) after a connect; kind 1, the only
 * one, completes the connection.
 */
class ConnectDelayRunnable(val activity: MainActivity, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            1 -> activity.completeConnection()
        }
    }
}
