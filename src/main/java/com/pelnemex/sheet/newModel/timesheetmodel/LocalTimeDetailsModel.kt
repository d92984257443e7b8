/*
 * Holds one start or end time entry with location; every field is optional.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

data class LocalTimeDetailsModel(
    val location        : LocationModel? = null,
    val actualTime      : String?        = null,
    val endTime         : String?        = null,
    var startTime       : String?        = null
)
