/*
 * Holds the endpoint paths, request and response keys, header names and leave labels that the app
 * shares as constants, plus stateless helpers. The helpers check email and password text and
 * convert between date strings, epoch seconds and week ranges. Each helper builds its own
 * SimpleDateFormat or Calendar on every call, so calls share no state. The only shared value is
 * the suffixes array, which getStartEndOFWeek reads to give each printed day its ordinal ending.
 */
package com.pelnemex.sheet.utils

import android.annotation.SuppressLint
import android.util.Patterns
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

class AppConstant {
    companion object {


        //api constants
        const val UserExistAPI = "users/exists?emailAddress="
        const val getEmployeesAPI = "users/getEmployees"
        const val getClientsAPI = "clients/get"
        const val getProjectsAPI = "projects/get"
        const val SignUpAPI = "users/signup"
        const val LoginAPI = "users/login"
        const val CreateTimesheetAPI = "timesheets/create"
        const val UpdateTimesheetAPI = "timesheets/update"
        const val getTimesheetAPI = "timesheets/get"
        const val DeleteTimesheetAPI = "timesheets/delete"
        const val AddEmployeesAPI = "users/importEmployee"
        const val removeEmployeesAPI = "users/removeEmployee"
        const val UpdateAccountAPI = "users/updateAccountInformation"
        const val getUSerDetailsAPI = "users/getUserDetails"
        const val getRoasterAPI = "rosters/getRosters"
        const val CreateAccessTokenAPI = "tokens/acquire"
        const val UpdateTokenAPI = "users/updatePushToken"


        //terms
        const val Password = "password"
        const val EmailAddress = "emailAddress"
        const val Employer = "Employer"
        const val Employee = "Employee"
        const val NameKey = "Name"
        const val userType = "userType"
        const val employerFullName = "employerFullName"
        const val employerId = "employerId"
        const val employerPhoneNumber = "employerPhoneNumber"
        const val employerEmailAddress = "employerEmailAddress"
        const val timesheetStartWeek = "timesheetStartWeek"
        const val timesheetStartDate = "timesheetStartDate"
        const val fullName = "fullName"
        const val employeePhoneNumber = "employeePhoneNumber"
        const val employeeId = "employeeId"
        const val address = "address"
        const val isLunchBreak = "isLunchBreak"
        const val isLunchBreakByDefault = "isLunchBreakByDefault"
        const val location = "location"
        const val notifications = "notifications"
        const val empList = "empList"
        const val date = "date"
        const val startDate = "startDate"
        const val endDate = "endDate"
        const val leaveType = "leaveType"
        const val phoneNumber = "phoneNumber"
        const val employeeCode = "employeeCode"
        const val latlong = "latlong"
        const val companyName = "companyName"
        const val platform = "platform"
        const val pushToken = "pushToken"
        const val clientId = "clientId"
        const val projectId = "projectId"
        const val startTime = "startTime"
        const val startTimeDetails = "startTimeDetails"
        const val endTime = "endTime"
        const val endTimeDetails = "endTimeDetails"
        const val actualTime = "actualTime"
        const val notes = "notes"
        const val timesheetId = "timesheetId"
        const val isBillable = "isBillable"
        const val id = "id"


        //CONSTANT
        const val CONTENT_TYPE = "Content-Type"
        const val APPLICATION_JSON = "application/json"
        const val Authorization = "Authorization"
        const val accessToken = "accessToken"
        const val userId = "userId"
        const val Forbidden = "Forbidden. Access Token is invalid."
        const val None = "None"
        const val Annual = "Annual"
        const val Sick = "Sick"
        const val WithoutPay = "Without Pay"
        const val publicHoliday = "Public Holiday"


        fun isValidEmail(email: String): Boolean {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return false
            // the part before "@" must not be digits only
            val p: Pattern = Pattern.compile("^[0-9]*\$")
            // split("@")[0] takes the text before the first "@". The third check below reads the
            // same part.
            val m: Matcher = p.matcher(email.split("@")[0])
            if (m.matches()) return false
            val emailRegex = Pattern.compile("^\\d*[A-Za-z0-9_.+-]{1,}\\d*")
            return emailRegex.matcher(email.split("@")[0]).matches()
        }

        fun isValidPassword(password: String): Boolean {
            // Accepts 6 to 15 characters. Each must be a letter, a digit or one of ! @ # % ^ & * _
            // . - so "abc12" (five characters) and "abc 123" (a space) both fail.
            val passwordMatcher = Pattern.compile("^[A-Za-z0-9!@#%^&*_.-]{6,15}$")

            return passwordMatcher.matcher(password).matches()
        }

        /**
         * Parses strict "yyyy-MM-dd" text and returns the full weekday name in the default locale.
         * Text that does not fit the pattern makes parse throw ParseException.
         */
        fun dateToDayName(input: String): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date: Date = simpleDateFormat.parse(input)

            return SimpleDateFormat("EEEE").format(date)
        }

        /**
         * Input is in seconds since the epoch and is turned into milliseconds. Output is a 12-hour
         * clock in GMT, so 3600 gives "01:00 AM"; a null time gives null.
         */
        fun getTime(time: Long?): String? {
            val date: Date? = time?.times(1000L)?.let { Date(it) }
            @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("hh:mm a")
            // Without the GMT zone, the device offset would shift the hour. With it, the seconds
            // count reads as a plain time of day on any device.
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            return date?.let { sdf.format(it) }
        }

        /**
         * Joins date and time with no separator, so date must be "yyyy-MM-dd" and time "hh:mm a".
         * The text is parsed in the device's default time zone, while getTime formats in GMT. The
         * milliseconds are divided by 1000 to give epoch seconds.
         */
        fun ConvertTimeStringToLong (date: String, time: String):Long {
            val startDate = SimpleDateFormat("yyyy-MM-ddhh:mm a").parse(date+time)
            return startDate.time/1000
        }

        /**
         * The index is the day of the month minus one, so day 1 gives "st", 11 to 13 give "th", 22
         * gives "nd" and 31 gives "st". Its 31 entries cover every day of any month.
         */
        var suffixes: Array<String> = arrayOf(
            /*  1  */ "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            /* 11 */ "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            /* 21 */ "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            /* 31 */ "st"
        )

        /**
         * Maps a three-letter month abbreviation, in any case, to the zero-based number used by
         * Calendar.MONTH, from jan → 0 to dec → 11. Any other text, including a full name such as
         * "january", reaches the else branch and returns 1.
         */
        fun getMonthId(monthName: String):Int{
            when(monthName.toLowerCase(Locale.getDefault())){
                "jan" -> {
                    return 0
                }
                "feb" -> {
                    return 1
                }
                "mar" -> {
                    return 2
                }
                "apr" -> {
                    return 3
                }
                "may" -> {
                    return 4
                }
                "jun" -> {
                    return 5
                }
                "jul" -> {
                    return 6
                }
                "aug" -> {
                    return 7
                }
                "sep" -> {
                    return 8
                }
                "oct" -> {
                    return 9
                }
                "nov" -> {
                    return 10
                }
                "dec" -> {
                    return 11
                }
                else -> return 1
            }
        }

        /**
         * Works the same way as dateToDayName. The annotation declares the ParseException that
         * parse can throw.
         */
        @Throws(ParseException::class)
        fun getDayNameFromDate(date:String): String{
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date: Date = simpleDateFormat.parse(date)

            return SimpleDateFormat("EEEE").format(date)
        }

        /**
         * Calendar.getInstance() uses the default locale, so its week rules decide which dates
         * week N covers. Fields are only resolved when they are first read.
         */
        fun getStartEndOFWeek(enterWeek: Int, enterYear: Int): String{
            val cal: Calendar = Calendar.getInstance()
            // DAY_OF_WEEK and WEEK_OF_YEAR are set after the current day of the month. The
            // calendar therefore resolves the date from week plus weekday, which gives the Monday
            // of week enterWeek in enterYear.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            cal.set(Calendar.WEEK_OF_YEAR, enterWeek)
            cal.set(Calendar.YEAR, enterYear)
            // Each date takes the suffix of its own day, so output reads like "01st Apr - 07th Apr ".
            val formatter = SimpleDateFormat("dd'" +suffixes[cal.get(Calendar.DAY_OF_MONTH) - 1] +"' MMM ")
            val start = formatter.format(cal.time)
            // Adding six days moves to the last day of the same week and rolls into the next month
            // or year when needed. For example, a Monday on the 29th of a 31-day month becomes the
            // 4th of the next month.
            cal.add(Calendar.DATE,6)
            // This needs a second pattern because the end day can take a different suffix from the
            // start day, as the example above shows with 29th and 04th.
            val end = SimpleDateFormat("dd'" +suffixes[cal.get(Calendar.DAY_OF_MONTH) - 1] +"' MMM ").format(cal.time)

            return "$start - $end"
        }

        /**
         * Finds the same week as getStartEndOFWeek but prints both ends as "yyyy-MM-dd" joined by
         * " - ". There are no suffixes here, so one formatter serves both dates.
         */
        fun getStartDateEndDateOFWeek(enterWeek: Int, enterYear: Int): String{
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            cal.set(Calendar.WEEK_OF_YEAR, enterWeek)
            cal.set(Calendar.YEAR, enterYear)
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            val start = formatter.format(cal.time)
            cal.add(Calendar.DATE,6)
            val end = formatter.format(cal.time)

            return "$start - $end"
        }
    }
}
