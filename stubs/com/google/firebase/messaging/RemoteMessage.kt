// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's service, out of reach here): a
// message's data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
