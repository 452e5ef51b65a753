/*
 * Wraps Firebase Analytics. Every event goes through logEvent, which takes the application context
 * from AppContext, so logging only works after App.onCreate. The bundle and error-text builders
 * produce its inputs, and the Context extension at the end lets a screen log an ad show under its
 * own class name.
 */
package com.oblavel.bitbak2024.app.analytics

import android.content.Context
import android.os.Bundle
import appcontext.AppContext
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends ad and app events to Firebase Analytics and builds their parameter bundles.
 */
object AnalyticsHelper {

    /** Logs the event [name] with the parameters in [bundle]. */
    fun logEvent(bundle: Bundle, name: String) {
        // The instance is looked up on every call. AppContext.get throws if App.onCreate has not
        // run yet.
        FirebaseAnalytics.getInstance(AppContext.get()).logEvent(name, bundle)
    }

    /** A bundle of two string parameters, such as "label" and "detail". */
    fun createBundle(key1: String, value1: String?, key2: String, value2: String?): Bundle {
        val bundle = Bundle()
        // A null value is stored under its key as null; it is not skipped.
        bundle.putString(key1, value1)
        bundle.putString(key2, value2)
        return bundle
    }

    /** Same as [createBundle]. */
    fun buildBundle(key1: String, value1: String?, key2: String, value2: String?) = createBundle(key1, value1, key2, value2)

    /** Same as [createBundle]. */
    fun bundleOf(key1: String, value1: String?, key2: String, value2: String?) = createBundle(key1, value1, key2, value2)

    /**
     * Starts an ad error description, e.g. "domain: x, code: 3, message: "; the caller appends the
     * message.
     */
    fun errorDetail(domainLabel: String, domain: String?, codeLabel: String, code: Int, messageLabel: String): StringBuilder =
        StringBuilder().append(domainLabel).append(domain).append(codeLabel).append(code).append(messageLabel)

    /** Same as [errorDetail]. */
    fun detailBuilder(domainLabel: String, domain: String?, codeLabel: String, code: Int, messageLabel: String) =
        errorDetail(domainLabel, domain, codeLabel, code, messageLabel)

    /** Records that an ad was shown; kind is "connect", "disconnect", "reward" or "smart". */
    fun logAdShown(context: Context, kind: String) {
        // The screen parameter is the context's simple class name, e.g. "DisConnectingActivity"
        // when called from that screen.
        logEvent(createBundle("kind", kind, "screen", context.javaClass.simpleName), "ad_shown")
    }
}

/** Same as [AnalyticsHelper.logAdShown] with this context. */
fun Context.logAdShown(kind: String) = AnalyticsHelper.logAdShown(this, kind)
