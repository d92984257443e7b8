// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served): a push message as it arrives,
// with its data and its notification's title and body; a sender or test builds it.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, title: String?, body: String?) {
    val notification: Notification? = if (title == null && body == null) null else Notification(title, body)

    class Notification(val title: String?, val body: String?)
}
