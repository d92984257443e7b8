package com.pelnemex.sheet.MyWork

import com.google.gson.reflect.TypeToken
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

// Gson type token for deserializing a TimesheetModel
class TimesheetTypeToken : TypeToken<TimesheetModel>()
