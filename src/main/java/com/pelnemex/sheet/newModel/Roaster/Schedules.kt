/*
 * Holds an integer day (default 0) with nullable start and end times kept as strings.
 */
package com.pelnemex.sheet.newModel.Roaster

data class Schedules(
    var day: Int = 0,
    var startTime: String? = null,
    var endTime: String? = null

)
