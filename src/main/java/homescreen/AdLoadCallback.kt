/*
 * One class serves two roles chosen by kind; any kind other than 0 logs as an event, so only 0 is
 * treated as the rewarded interstitial callback.
 */
package homescreen

import android.util.Log
import com.oblavel.bitbak2024.app.callback.BooleanCallback

/**
 * Kind 0: the callback of the rewarded interstitial MainActivity loads at start (true when it shows,
 * a message when it fails). Kind 1: the observer of MainViewModel.eventLiveData. Each records what
 * it is told in the log.
 */
class AdLoadCallback(private val kind: Int) : BooleanCallback, (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> Log.d("AdLoadCallback", "rewarded interstitial: $value")
            else -> Log.d("AdLoadCallback", "event: $value")
        }
    }
}
