/*
 * Interprets the advertise API response on the splash screen. For a 200 or 201 status it stores
 * the server's Iranian-user flag, derives the effective flag from the device time zone and any
 * saved time-zone list, then either shows a non-cancelable message dialog or records the allowed
 * flag and navigates to the main screen. Any other status only shows the not_connect toast, so the
 * splash screen stays.
 */
package app.splash.task

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.Toast
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import container.AppContainer
import com.oblavel.bitbak2024.databinding.DialogMessageBinding
import com.oblavel.bitbak2024.app.model.ApiResponse
import java.util.TimeZone

data class AdvertiseResponseHandler(var response: ApiResponse , val activity: SplashActivity) {
    fun handle(){
        response.let { nullSafeResponse ->
            Log.e("sendAdvertiseInfo", "Response : $nullSafeResponse")
            when (nullSafeResponse.code()) {
                200, 201 -> {
                    // isIranianUser may be null; then neither preference is written and the
                    // previous values remain.
                    nullSafeResponse.isIranianUser() ?.let { isIranian ->
                        AppContainer.preferences.apply {
                            AppPreferences.Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(isIranian)

                            Log.d("TIMEZONE", AppPreferences.Key.SELECTED_TIMEZONES.getStringList().toString())
                            // true only if API says true and timezone is iran
                            AppPreferences.Key.IS_IRANIAN_USER.setBoolean(TimeZone.getDefault().id == "Asia/Tehran" && AppPreferences.Key.IS_IRANIAN_USER_BY_SERVER.getBoolean())
                            // When this list is non-empty, it decides the flag: true if the device
                            // zone equals any entry or is Asia/Tehran. This replaces the
                            // server-based value set above.
                            AppPreferences.Key.SELECTED_TIMEZONES.getStringList() ?.let {
                                for (timezone in it) {
                                    Log.d("TIMEZONE",timezone)
                                    // Each pass overwrites the flag. Example: list [Europe/Berlin,
                                    // Asia/Dubai] on an Asia/Dubai device gives false, then true,
                                    // and the loop stops.
                                    AppPreferences.Key.IS_IRANIAN_USER.setBoolean(TimeZone.getDefault().id == timezone || TimeZone.getDefault().id == "Asia/Tehran")
                                    // Stopping at the first match keeps a true result; with no
                                    // match the last write leaves false.
                                    if (AppPreferences.Key.IS_IRANIAN_USER.getBoolean()) break

                                }
                            }

                        }
                    }

                    // A null showDialog counts as false, so the allowed/navigate branch runs.
                    if (nullSafeResponse.showDialog() == true) {
                        val dialog = Dialog(activity)
                        dialog.window?.setDimAmount(0.4f)
                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val binding = DialogMessageBinding.inflate(dialog.layoutInflater)
                        dialog.setCancelable(false)
                        dialog.setCanceledOnTouchOutside(false)
                        // only the positive button is shown
                        binding.negativeButton.visibility = View.GONE
                        binding.neutralButton.visibility = View.GONE
                        binding.positiveButton.setOnClickListener(DialogClickListener(dialog, activity, 1))
                        // Example: a 1080 px wide screen gives a 972 px dialog container.
                        val dialogWidth = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                        // The width is applied after the content view is set, overriding the
                        // container's layout width.
                        dialog.setContentView(binding.root)
                        val layoutParams = binding.container.layoutParams
                        layoutParams.width = dialogWidth
                        binding.container.layoutParams = layoutParams
                        dialog.setCancelable(false)
                        dialog.show()
                        // No navigation happens here; the activity waits on the dialog, whose
                        // positive button listener takes over.
                        activity.binding!!.progressBar.visibility = View.GONE
                    } else {
                        // Both branches navigate; only the stored allowed flag differs, and a null
                        // isAllowed is treated as not allowed.
                        if (nullSafeResponse.isAllowed() == true) {
                            AppContainer.setAllowed(true)
                            SplashActivity.navigateToMain(activity)
                        } else {
                            AppContainer.setAllowed(false)
                            SplashActivity.navigateToMain(activity)
                        }
                    }
                }

                else -> {
                    // Non-success statuses neither change preferences nor navigate.
                    Toast.makeText(activity, activity.getString(R.string.not_connect), Toast.LENGTH_LONG).show()
                }
            }
        }

    }
}
