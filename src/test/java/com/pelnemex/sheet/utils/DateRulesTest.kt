/*
 * Checks the app's date, time and input rules against fixed, hand-worked values, run under
 * Robolectric. Weeks and their labels come from AppConstant, week ends and hour strings from
 * AppHelper, and the same seconds formatting from EmployeeTimeSheetAdapter. Month ids are checked
 * against MyCalendar's month names, followed by the email and password rules. Each test only calls
 * static helpers and compares what they return.
 */
package com.pelnemex.sheet.utils

import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.MyWork.MyCalendar
import com.pelnemex.sheet.employer.EmployeeTimeSheetAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateRulesTest {

    @Test
    fun weeksRunMondayToSundayWithTheirLabels() {
        assertEquals("2024-03-04 - 2024-03-10", AppConstant.getStartDateEndDateOFWeek(10, 2024))
        assertEquals("04th Mar  - 10th Mar ", AppConstant.getStartEndOFWeek(10, 2024))
        // Week 1 of 2025 begins on Monday 30 December 2024, so both the date range and the label
        // cross the year.
        assertEquals("2024-12-30 - 2025-01-05", AppConstant.getStartDateEndDateOFWeek(1, 2025))
        assertEquals("30th Dec  - 05th Jan ", AppConstant.getStartEndOFWeek(1, 2025))
        // getWeekend gives the Sunday that ends the week of a dd/MM/yyyy date. Monday 4 March and
        // Sunday 10 March both give 10 March.
        assertEquals("10/03/2024", AppHelper.getWeekend("04/03/2024"))
        assertEquals("10/03/2024", AppHelper.getWeekend("10/03/2024"))
        assertEquals("05/01/2025", AppHelper.getWeekend("30/12/2024"))
    }

    @Test
    fun secondsAndClockTimesGiveHoursAndMinutes() {
        // The strings are hours, a dot, then minutes, not decimal hours. 3725 s is 1 h 2 min 5 s
        // and shows as 1.02, dropping the seconds; 5400 s shows as 1.30.
        for ((secs, text) in listOf(0L to "0.00", 3725L to "1.02", 5400L to "1.30", 30600L to "8.30", 36000L to "10.00")) {
            assertEquals(text, AppHelper.secondsToString(secs))
            assertEquals(text, EmployeeTimeSheetAdapter.secondsToString(secs))
        }
        val day = "2024-03-04"
        // Results are in seconds. 9:00 AM to 5:30 PM is 8.5 h, which is 30600 s. 12:00 AM is
        // midnight, 12 h before noon, and the next day adds 86400.
        assertEquals(30600L, AppConstant.ConvertTimeStringToLong(day, "05:30 PM") - AppConstant.ConvertTimeStringToLong(day, "09:00 AM"))
        assertEquals(43200L, AppConstant.ConvertTimeStringToLong(day, "12:00 PM") - AppConstant.ConvertTimeStringToLong(day, "12:00 AM"))
        assertEquals(86400L, AppConstant.ConvertTimeStringToLong("2024-03-05", "09:00 AM") - AppConstant.ConvertTimeStringToLong(day, "09:00 AM"))
        // getDateObj works in milliseconds and puts 12:00 AM at 00:00 today. A 24-hour time or an
        // empty string gives null.
        assertEquals(30600000L, AppHelper.getDateObj("05:30 PM")!!.time - AppHelper.getDateObj("09:00 AM")!!.time)
        assertEquals(AppHelper.Now("dd/MM/yyyy 00:00"), AppHelper.Format(AppHelper.getDateObj("12:00 AM"), "dd/MM/yyyy HH:mm"))
        assertNull(AppHelper.getDateObj("17:30"))
        assertNull(AppHelper.getDateObj(""))
        assertEquals("01:00 AM", AppConstant.getTime(3600L))
        assertNull(AppConstant.getTime(null))
    }

    @Test
    fun monthIdsAndDayNames() {
        // Every month name MyCalendar gives for indexes 0 to 11 maps back to that index, in upper
        // case too.
        for (i in 0..11) {
            val name = MyCalendar("Mon", "1", i.toString(), 2024, 0).month
            assertEquals(i, AppConstant.getMonthId(name))
            assertEquals(i, AppConstant.getMonthId(name.uppercase()))
        }
        assertEquals("Monday", AppConstant.dateToDayName("2024-03-04"))
        assertEquals("Sunday", AppConstant.getDayNameFromDate("2024-03-10"))
    }

    @Test
    fun emailAndPasswordRules() {
        assertTrue(AppConstant.isValidEmail("sam.ortiz@example.com"))
        assertTrue(AppConstant.isValidEmail("lee_chan2@example.com"))
        // An all-digit local part fails, while dots, underscores, hyphens and plus signs pass.
        assertFalse(AppConstant.isValidEmail("12345@example.com"))
        assertTrue(AppConstant.isValidEmail("sam-ortiz@example.com"))
        assertTrue(AppConstant.isValidEmail("sam+work@example.com"))
        assertFalse(AppConstant.isValidEmail("sam.ortiz@"))
        // Six characters pass and five fail. Letters alone, a space or a dollar sign also fail.
        assertTrue(AppConstant.isValidPassword("abc123"))
        assertTrue(AppConstant.isValidPassword("Harbour1!@#%^&*"))
        assertFalse(AppConstant.isValidPassword("abc12"))
        assertFalse(AppConstant.isValidPassword("abcdefghijklmnop"))
        assertFalse(AppConstant.isValidPassword("abc 123"))
        assertFalse(AppConstant.isValidPassword("abc\$123"))
    }
}
