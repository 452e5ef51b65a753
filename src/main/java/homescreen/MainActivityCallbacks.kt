package homescreen

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.launch
import logging.ErrorLogger

/**
 * Receives the result of a launched activity and the completion of the FCM token fetch for
 * MainActivity.
 */
class MainActivityCallbacks(
    val activity: MainActivity
) : ActivityResultCallback<ActivityResult>, OnCompleteListener<String> {

    override fun onActivityResult(result: ActivityResult) {
        // Only RESULT_OK starts V2Ray. Any other result, including a cancel, returns the UI to
        // disconnected.
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                V2RayServiceManager.startV2Ray(activity)
            } catch (e: Exception) {
                ErrorLogger.logError(activity.logTag, "startV2Ray", e, "")
            }
        } else {
            activity.changeUiStateToDisconnected()
            Log.d(activity.logTag, "changeUiStateToDisConnectedSkylark -> 13")
        }
    }
    override fun onComplete(task: Task<String>) {
        Log.d("firebaseINIT*", "done2 : "  + task)
        // On failure the token is neither stored nor sent.
        if (!task.isSuccessful) {
            Log.w(activity.adsLogTag, "Fetching FCM registration token failed", task.exception)
            return
        }
        val token = task.result
        // The token is saved before sending, so it stays stored even if sending fails.
        AppPreferences.Key.FCM_TOKEN.setString(token)
        val msg = activity.getString(R.string.firebase_fcm_token) + " " + token


        // Sending runs in the activity's lifecycle scope and is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            activity.sendFcmToken(task, token)
        }

    }
}
