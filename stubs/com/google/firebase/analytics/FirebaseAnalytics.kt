// Stand-in for Firebase Analytics (Google's service, out of reach here): logEvent keeps each event
// in memory, in order, so a test can read what the app reported.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** Records the event [name] with its parameters. */
    fun logEvent(name: String, params: Bundle?) {
        // Kept in memory only; Firebase uploads events to its servers.
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Every logged event as (name, parameters), oldest first. */
        @JvmStatic
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
