/*
 * Start or end time entry; unlike LocalTimeDetailsModel, only location is read-only.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

data class TimeDetailsModel (
    val location        : LocationModel? = null,
    var actualTime      : String?        = null,
    var endTime         : String?        = null,
    var startTime       : String?        = null
)
