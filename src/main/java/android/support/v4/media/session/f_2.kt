package android.support.v4.media.session

import android.content.Context
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

/**
 * Records that an ad was shown; kind is "connect", "disconnect", "reward" or "smart".
 */
object f_2 {
    @JvmStatic
    fun d0(context: Context, kind: String) {
        AnalyticsHelper.logEvent(AnalyticsHelper.createBundle("kind", kind, "screen", context.javaClass.simpleName), "ad_shown")
    }
}

/** Same as [f_2.d0] with this context. */
fun Context.d0(kind: String) = f_2.d0(this, kind)
