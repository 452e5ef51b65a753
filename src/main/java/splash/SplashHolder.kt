package splash

import android.app.Activity

/** The splash screen an app-open ad covers; FullScreenCallback(0) moves it on when the ad closes. */
class SplashHolder(val activity: Activity)
