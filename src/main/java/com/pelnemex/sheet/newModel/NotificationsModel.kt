/*
 * Holds one notification's time and day as nullable strings.
 */
package com.pelnemex.sheet.newModel

data class NotificationsModel (
	val time : String? = null,
	val day : String? = null
)
