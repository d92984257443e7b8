/*
 * Process-wide mutable settings, read by RestClient and RestCallback on each request.
 */
package com.norterix

class Settings {

    companion object{
        var BASEURL = ""
        var IS_LOGCAT_ENABLE: Boolean = false
        var IS_LOG_FILE_ENABLE : Boolean = false
        var FOLDER_NAME = ""
    }
}
