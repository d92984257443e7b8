/*
 * Flat record of one timesheet entry, using LocalTimeDetailsModel for start and end; all eleven
 * fields default to null.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

/**
 * timesheetId and message are read-only, so change them through copy().
 */
data class LocalTimesheetModel (
    var notes           : String? = null,
    var leaveType       : String? = null,
    var endTimeDetails  : LocalTimeDetailsModel? = null,
    var employeeId      : String? = null,
    var isBillable      : Boolean? = null,
    var date            : String? = null,
    var isLunchBreak    : Boolean? = null,
    var startTimeDetails: LocalTimeDetailsModel? = null,
    val timesheetId     : String?        = null,
    val message         : String?        = null,
    var employeename    : String? = null
)
