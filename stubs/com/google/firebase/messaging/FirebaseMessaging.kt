// Stand-in for Firebase Cloud Messaging (Google's service, out of reach here): the registration
// token is generated locally once per process and kept in memory; the task is the real
// play-services-tasks Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * Made up locally and never registered; FCM's servers issue real tokens.
     */
    private val currentToken: String by lazy { "local-" + UUID.randomUUID().toString().replace("-", "") }

    /** The registration token, as a completed task. */
    val token: Task<String>
        get() = Tasks.forResult(currentToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
