/*
 * Turns a text answer from an ad flow into a long toast, posted through runOnUiThread so a
 * callback arriving on any thread can show it; other values are dropped.
 */
package homescreen

import android.app.Activity
import android.widget.Toast
import com.oblavel.bitbak2024.app.callback.BooleanCallback

/**
 * Tells the user a message about an ad on [activity] (a string value); true (all went well) says
 * nothing. [kind] names the caller (5: the reward dialog, 4: loadAndShow).
 */
class MessageCallback(private val activity: Activity, private val kind: Int) : BooleanCallback {

    override fun invoke(value: Any?) {
        if (value !is CharSequence) return
        activity.runOnUiThread {
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
        }
    }
}
