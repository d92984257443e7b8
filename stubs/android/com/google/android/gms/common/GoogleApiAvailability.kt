// Stand-in for Google Play services' GoogleApiAvailability (the phone's Play services app; absent
// here): the services count as available, so every check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common

import android.app.Activity
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    fun isUserResolvableError(errorCode: Int): Boolean = false

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog = Dialog(activity)

    companion object {
        private val instance = GoogleApiAvailability()

        fun getInstance(): GoogleApiAvailability = instance
    }
}
