/*
 * Formats a millisecond epoch timestamp as text with a caller-supplied pattern and the default
 * locale, returning an empty string on failure.
 */
package com.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    fun getDateFormat(time: Long, outputFormate: String): String {
        return try {
            // An invalid pattern throws IllegalArgumentException here, which the catch turns into
            // the empty result.
            val simpleDateFormat = SimpleDateFormat(outputFormate, Locale.getDefault())
            val date = Date(time)
            simpleDateFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
