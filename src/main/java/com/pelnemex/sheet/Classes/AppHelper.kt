/*
 * Date and duration helpers, plus SharedPreferences storage for timesheet and project data.
 * Parsing uses an English locale, while Now and Format write text in the device locale, and
 * getDateObj joins the two to place a time of day on today's date. The timesheet model is stored
 * as Gson JSON under one key and read back into TimesheetModel, while project data is stored as
 * the caller's raw string.
 */
package com.pelnemex.sheet.Classes

import android.content.Context
import com.google.gson.Gson
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AppHelper {
    //SharedPreferences file names
    private const val TimeSheetData = "TimeSheetData"
    private const val ProjectData = "ProjectData"

    /**
     * getWeekend parses its input as day/month/year and formats its result with this pattern.
     */
    var weekEndFormat = "dd/MM/yyyy"

    @JvmStatic
    fun getDateObj(time: String): Date? {
        // A time such as "09:30 PM" is appended to today's date in weekEndFormat and parsed with
        // weekEndFormat + " hh:mm a". A time not in that 12-hour form yields null.
        return GetDateinSortingFormat(Now(weekEndFormat) + " " + time, weekEndFormat + " hh:mm a")
    }



    //Converts Seconds to equivalent String
    @JvmStatic
    fun secondsToString(pTime: Long): String {
        // Computes whole hours, then leftover minutes, and drops the seconds. 5400 gives 1 and 30,
        // formatted "1.30", so the part after the dot is minutes, not a decimal fraction.
        val hr = pTime / 3600
        val min = pTime % 3600 / 60
        return String.format("%d.%02d", hr, min)
    }

    //Converts String to Date
    fun GetDateinSortingFormat(dateStr: String?, format: String?): Date? {
        var formatter: SimpleDateFormat?
        var fromDate: Date? = null
        // Null or empty input, or text that fails to parse, returns null instead of throwing.
        if (!TextHelper.StringIsNullOrEmpty(dateStr)) {
            // Times are stored and picked with an English AM/PM, whatever the device's language.
            formatter = SimpleDateFormat(format, Locale.ENGLISH)
            formatter.setTimeZone(TimeZone.getDefault())
            try {
                fromDate = formatter.parse(dateStr)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return fromDate
    }


    fun Now(format: String?): String {
        return Format(Now(), format)
    }

    fun Format(date: Date?, format: String?): String {
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

    fun Now(): Date {
        return Calendar.getInstance().time
    }

    fun getWeekend(date: String): String {
        val field = date.split("/").toTypedArray()
        //creating Calendar instance
        val calendar = Calendar.getInstance()
        // Sets year, zero-based month and day from the split parts. The time of day stays at the
        // current time, which does not affect the day-of-week search.
        calendar[field[2].toInt(), field[1].toInt() - 1] = field[0].toInt() //Particular month (Count of month start from 0)

        //Finding the next Sunday on or after the given date
        while (calendar[Calendar.DAY_OF_WEEK] != Calendar.SUNDAY) { //Increment in one day
            // A date already on a Sunday is returned as is; otherwise at most six days are added.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        //Formatting the found Sunday
        return SimpleDateFormat(weekEndFormat).format(calendar.time)
    }


    //Save TimeSheet model
    @JvmStatic
    fun setTimeSheetData(context: Context, timeSheetModel: TimesheetModel?) {
        val pref = context.getSharedPreferences(TimeSheetData, Context.MODE_PRIVATE)
        val editor = pref.edit()
        val json = Gson().toJson(timeSheetModel)
        editor.putString("timesheetdata", json)
        editor.apply()
    }

    //Retrieve TimeSheet model
    @JvmStatic
    fun getTimeSheetData(context: Context): TimesheetModel? {
        val pref = context.getSharedPreferences(TimeSheetData, Context.MODE_PRIVATE)
        val json = pref.getString("timesheetdata", "")
        // A missing or empty stored string returns null instead of being passed to Gson.
        return if (json == null || json.isEmpty()) null else Gson().fromJson(json, TimesheetModel::class.java)
    }

    @JvmStatic
    fun removeTimeSheetData(context: Context) {
        val prefs = context.getSharedPreferences(TimeSheetData, Context.MODE_PRIVATE)
        prefs.edit().remove("timesheetdata").apply()
    }

    @JvmStatic
    fun setProjectData(context: Context, `object`: String?) {
        val prefs = context.getSharedPreferences(AppHelper.ProjectData, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // The string is stored exactly as given, with no JSON conversion.
        editor.putString("projectdata", `object`)
        editor.apply()
    }



}
