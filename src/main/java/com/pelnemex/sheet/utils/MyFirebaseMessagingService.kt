/*
 * Receives push messages and registration tokens from Firebase Cloud Messaging. Each incoming
 * message becomes a system notification at once, and tapping it opens HomeActivity. Each new token
 * is passed to Controller.CurrentUser.setFCMTOKEN before it is logged.
 */
package com.pelnemex.sheet.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.HomeActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Every message comes here, including data-only messages with no notification part. For
        // those, the title and body below are null.
        addNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        Controller.CurrentUser.setFCMTOKEN(this,token)
        Log.e("token", token)
        super.onNewToken(token)
    }

    private fun addNotification(remoteMessage: RemoteMessage) {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP reuses a HomeActivity already in the task and closes the activities above it,
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        // Creating a channel whose id already exists leaves its importance unchanged. Only the
        // first creation fixes the behavior of my_channel_01.
        val channel = NotificationChannel(
            /* id = */"my_channel_01", "my_channel_01",

            /* importance = */NotificationManager.IMPORTANCE_HIGH
        )
        // Both branches build the same notification, create the same channel and post it the same
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val mNotification = Notification.Builder(this)
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(applicationContext, R.color.shade_purple))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setChannelId("my_channel_01").build()

            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(channel)
            // The fixed id 1 makes each new message replace the notification already shown rather
            // than add another.
            mNotificationManager.notify(/* id = */1, mNotification)

        } else  {
            val mNotification = Notification.Builder(this)
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(applicationContext, R.color.shade_purple))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setChannelId("my_channel_01").build()

            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(channel)
            mNotificationManager.notify(/* id = */1, mNotification)

        }

    }
}
