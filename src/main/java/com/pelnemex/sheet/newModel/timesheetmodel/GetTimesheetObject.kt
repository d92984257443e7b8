/*
 * Wraps one TimesheetModel in a read-only property.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

class GetTimesheetObject (val timesheet: TimesheetModel)
