/*
 * Posts the timesheet reminder through NotificationHelper for every broadcast it gets, without
 * reading the intent, and does nothing when the context is null.
 */
package com.pelnemex.sheet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { NotificationHelper(it) }?.createNotification()
    }
}
