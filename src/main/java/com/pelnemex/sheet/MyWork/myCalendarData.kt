/*
 * Holds the day, month, year and short weekday name of a date offset in days from now, and can
 * move that date by further day steps.
 */
package com.pelnemex.sheet.MyWork

import java.text.SimpleDateFormat
import java.util.Calendar

class myCalendarData(start: Int) {
    var day = 0
    private var dayofweek = 0
    var month = 0
    var year = 0
    var weekDay: String? = null
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("E")
    private val calendar: Calendar = Calendar.getInstance()
    private fun setThis() {
        day = calendar.get(Calendar.DATE)
        // Calendar months start at 0, so January is 0.
        month = calendar.get(Calendar.MONTH)
        year = calendar.get(Calendar.YEAR)
        dayofweek = calendar.get(Calendar.DAY_OF_WEEK)
        weekDay = dateFormat.format(calendar.time)
    }

    /**
     * Steps add up: from start 0, two calls with 7 land 14 days ahead, rolling over month and year
     * as needed.
     */
    fun getNextWeekDay(nxt: Int) {
        calendar.add(Calendar.DATE, nxt)
        setThis()
    }

    init {
        calendar.add(Calendar.DATE, start)
        setThis()
    }
}
