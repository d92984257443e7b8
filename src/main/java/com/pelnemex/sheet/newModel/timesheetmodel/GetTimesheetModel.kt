/*
 * Wraps a list of TimesheetModel entries under one timesheets field.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

import java.util.ArrayList

class GetTimesheetModel(val timesheets: ArrayList<TimesheetModel>)
