/*
 * Measures the delay for one server guid against the view model's server configs and hands the
 * result, converted to Int, to the activity on Dispatchers.Main. Any exception in either step is
 * printed and dropped.
 */
package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

suspend fun pingServer(activity: MainActivity, guid: String) {
    try {
        val pingResult = measureServerDelay(guid, activity.mainViewModel.serverConfigs)
        val pingTime = pingResult.first.toInt()
        // yield throws if the coroutine was cancelled. The outer catch then prints that exception
        // and the UI update is skipped.
        yield()

        try {
            withContext(Dispatchers.Main) {
                // showPingResult runs on the main dispatcher because it updates the activity's UI.
                activity.showPingResult(pingTime, activity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
