/*
 * Shows a time picker preset from an "hh:mm a" string and falls back to the current time when that
 * string cannot be parsed. The chosen time goes to the hosting activity, which is cast to
 * TimePickerDialog.OnTimeSetListener.
 */
package com.pelnemex.sheet.utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The default value is the current time, formatted once when the fragment is constructed.
 */
class TimePickerFragment(private var setTime:String=SimpleDateFormat("hh:mm a").format(Date())) : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            try {
                val date = SimpleDateFormat("hh:mm a").parse(setTime)
                // Reading the time back through "HH" turns the 12-hour text into the 0–23 hour the
                // dialog expects, so "02:30 PM" gives 14.
                val hour = SimpleDateFormat("HH").format(date).toInt()
                val minute = SimpleDateFormat("mm").format(date).toInt()

                return  TimePickerDialog(
                    activity,
                    activity as TimePickerDialog.OnTimeSetListener?, hour, minute,
                    DateFormat.is24HourFormat(activity))
            } catch (e: Exception) {
                e.printStackTrace()
                // An unparseable setTime lands here, and the dialog opens at the current hour and
                // minute instead.
                val c = Calendar.getInstance()
                val hour = c[Calendar.HOUR_OF_DAY]
                val minute = c[Calendar.MINUTE]
                return TimePickerDialog(
                    activity,
                    activity as TimePickerDialog.OnTimeSetListener?, hour, minute,
                    DateFormat.is24HourFormat(activity))
            }
        }
    }
