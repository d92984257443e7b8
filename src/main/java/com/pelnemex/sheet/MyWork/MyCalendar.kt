package com.pelnemex.sheet.MyWork

import java.text.DateFormatSymbols
import java.util.Locale

/**
 * One day of the calendar strip. A month given as Calendar's zero-based number is kept as its
 * three-letter English name, e.g. "0" gives "Jan".
 */
class MyCalendar(weekDay: String?, val date: String, month: String, val year: Int, index: Int) {
    val day: String? = weekDay
    val month: String = month.toIntOrNull()?.let { DateFormatSymbols(Locale.ENGLISH).shortMonths[it] } ?: month
}
