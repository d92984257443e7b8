/*
 * Sets process-wide values in com.norterix.Settings once, at application start, before any
 * activity or service runs. These are the folder name taken from the app name resource, the server
 * base address, and file and logcat logging, both switched on.
 */
package com.pelnemex.sheet.utils

import android.app.Application
import com.pelnemex.sheet.R

class TimesheetApplication : Application(){

    override fun onCreate() {
        super.onCreate()
        com.norterix.Settings.FOLDER_NAME = getString(R.string.app_name)
        com.norterix.Settings.BASEURL = "https://api.example/"
        com.norterix.Settings.IS_LOG_FILE_ENABLE = true
        com.norterix.Settings.IS_LOGCAT_ENABLE = true
    }
}
