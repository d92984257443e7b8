/*
 * Builds and posts one fixed reminder asking the user to fill out a timesheet; tapping it opens
 * HomeActivity. On Android O and later, it first creates the channel named by
 * NOTIFICATION_CHANNEL_ID, so the reminder has a channel to be posted to.
 */
package com.pelnemex.sheet.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.HomeActivity

class NotificationHelper(private val mContext: Context) {
    fun createNotification() {
        val intent = Intent(mContext, HomeActivity::class.java)
        // NEW_TASK lets the activity start from a context that is not an activity, such as the one
        // NotificationReceiver passes in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // UPDATE_CURRENT keeps the existing pending intent with request code 0 and replaces its
        // extras instead of making a new one.
        val pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mBuilder: Notification.Builder = Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(mContext, R.color.shade_purple))
            .setContentTitle("Take some time to fill out your TimeSheet")
            .setContentText("Take some time to fill out your TimeSheet")
            .setAutoCancel(false)
            .setContentIntent(pIntent)

        val mNotificationManager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance)
            notificationChannel.enableVibration(true)
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // The fixed id 0 means each new reminder replaces the last one instead of adding another.
        mNotificationManager.notify(0, mBuilder.build())
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "10001"
    }
}
