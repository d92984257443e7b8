/*
 * Callback that passes a date and a month as strings and a year as an integer.
 */
package com.pelnemex.sheet.MyWork

interface MyCalendarINterface {
    fun getDateFromMyCalendar(date: String?,month: String?,year: Int)


}
