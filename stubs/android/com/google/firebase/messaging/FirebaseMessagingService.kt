// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served): the Service that
// receives push messages (onMessageReceived) and new registration tokens (onNewToken).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
