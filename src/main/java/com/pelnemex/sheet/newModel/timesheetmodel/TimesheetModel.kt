/*
 * Mutable timesheet record built with no arguments; every property starts null, and the val ones
 * cannot be reassigned from Kotlin.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

import com.pelnemex.sheet.newModel.DateCreatedModel

/**
 * Plain class, so equals compares identity and no copy() exists.
 */
class TimesheetModel {
    var leaveType       : String? = null
    val employeeId      : String? = null
    var employeename    : String? = null
    var date            : String? = null
    var notes           : String? = null
    val isBillable      : Boolean? = null
    var isLunchBreak    : Boolean? = null
    var startTimeDetails: TimeDetailsModel? = null
    var endTimeDetails  : TimeDetailsModel? = null
    var timesheetId     : String?        = null
    val message         : String?        = null
    val dateCreated     : DateCreatedModel? = null
    var projectId       : String? = null
}
