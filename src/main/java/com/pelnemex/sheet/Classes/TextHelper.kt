/*
 * Reports a string as empty when it is null, or when trimming every character at or below a space
 * leaves nothing.
 */
package com.pelnemex.sheet.Classes

object TextHelper {

    fun StringIsNullOrEmpty(value: String?): Boolean {


        if (value == null) {

            return true

        } else {
            return try {
                value.trim { it <= ' ' } == ""
            } catch (ex: Exception) {
                false
            }

        }

    }

}
