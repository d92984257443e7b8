/*
 * Shows one timesheet row per entry, with scheduled and actual sign-in and sign-out times, a lunch
 * flag, the day name and total hours worked. onBindViewHolder parses the "hh:mm a" times into
 * seconds with ConvertTimeStringToLong and subtracts them. It adds a day when sign-out falls
 * before sign-in, takes off a lunch break, and formats the result with secondsToString. setData
 * replaces the whole list and redraws all rows.
 */
package com.pelnemex.sheet.employer

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.R
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.utils.AppConstant

import java.text.SimpleDateFormat

class EmployeeTimeSheetAdapter(var context: Context) :
    RecyclerView.Adapter<EmployeeTimeSheetAdapter.TimeSheetViewHolder>() {
    private val empList: ArrayList<TimesheetModel> = ArrayList()

    inner class TimeSheetViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var tvtimeTotal: TextView = view.findViewById(R.id.tvtimeTotal)
        var tvtimesignin: TextView = view.findViewById(R.id.tvtimesignin)
        var tvtimesignout: TextView = view.findViewById(R.id.tvtimesignout)
        var tvdayweek: TextView = view.findViewById(R.id.tvdayweek)
        var week_number: TextView = view.findViewById(R.id.tvdayweek)
        var tvRealtimesignin: TextView = view.findViewById(R.id.tvRealtimesignin)
        var tvRealtimesignout: TextView = view.findViewById(R.id.tvRealtimesignout)
        var tvtimeLunch: TextView = view.findViewById(R.id.tvtimeLunch)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSheetViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_employee_timesheet_new, parent, false)
        return TimeSheetViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeSheetViewHolder, position: Int) {
        val timeSheetModel: TimesheetModel? = empList[position]

        if (timeSheetModel?.startTimeDetails != null) {
            holder.tvtimesignin.text = timeSheetModel.startTimeDetails?.startTime
            holder.tvRealtimesignin.text = timeSheetModel.startTimeDetails?.actualTime
        } else {
            holder.tvtimesignin.text = "---"
            holder.tvRealtimesignin.text = "---"
        }

        // Sign-out and the total are shown only when both sign-in and sign-out exist. Otherwise
        // the sign-out, lunch and total fields show "---".
        if (timeSheetModel?.endTimeDetails != null && timeSheetModel.startTimeDetails != null) {
            holder.tvtimesignout.text = timeSheetModel.endTimeDetails?.endTime
            holder.tvRealtimesignout.text = timeSheetModel.endTimeDetails?.actualTime
            AppConstant.ConvertTimeStringToLong(timeSheetModel.date.toString(),timeSheetModel.endTimeDetails?.endTime.toString())
            AppConstant.ConvertTimeStringToLong(timeSheetModel.date.toString(),timeSheetModel.startTimeDetails?.startTime.toString())

            val startDate = AppHelper.getDateObj(timeSheetModel.startTimeDetails?.startTime.toString())
            val endDate = AppHelper.getDateObj(timeSheetModel.endTimeDetails?.endTime.toString())

            // Both times are parsed without a date, so the difference is the plain clock
            // difference; for example, 09:00 AM to 05:30 PM gives 30600 seconds.
            var differenceTime = ConvertTimeStringToLong(timeSheetModel.endTimeDetails?.endTime.toString()) - ConvertTimeStringToLong(timeSheetModel.startTimeDetails?.startTime.toString())

            // sign-out before sign-in: the shift runs past midnight
            if (endDate!!.time < startDate!!.time) {

                // For example, 10:00 PM to 06:00 AM gives 21600 - 79200 = -57600 seconds, and
                // adding 86400 gives 28800 seconds, which is 8 hours.
                differenceTime  += 86400
            }

            // a lunch break takes off 30 minutes
            if (timeSheetModel.isLunchBreak == true) {
                holder.tvtimeLunch.setText("Yes")
                // For example, 30600 - 1800 = 28800 seconds, which is shown as "8.00 hrs".
                differenceTime -= 1800
            }else{
                holder.tvtimeLunch.setText("No")
            }

            holder.tvtimeTotal.text = "${secondsToString(differenceTime)} hrs"
        } else {
            holder.tvtimesignout.text = "---"
            holder.tvRealtimesignout.text = "---"
            holder.tvtimeLunch.text = "---"
            holder.tvtimeTotal.text = "---"
        }
        // The day name is set for every row, whichever of the time branches above ran.
        holder.tvdayweek.text = AppConstant.dateToDayName(timeSheetModel?.date.toString())

    }

    override fun getItemCount(): Int {
        return empList.size
    }

    /**
     * Parses a 12-hour time such as "05:30 PM" that has no date part, so the result is seconds
     * counted on the epoch day in the default time zone. Only the difference between two such
     * values has meaning. Text that does not match the pattern throws a ParseException.
     */
    @SuppressLint("SimpleDateFormat")
    fun ConvertTimeStringToLong(time: String): Long{
        val date =
            SimpleDateFormat("hh:mm a").parse(time)
        return  (date.time/1000)

    }
    companion object{
        /**
         * Prints whole hours, a dot and two-digit minutes, so the part after the dot is minutes
         * and not a decimal fraction. For example, 27000 seconds is 7 h 30 min and is shown as
         * "7.30". Leftover seconds are dropped.
         */
        fun secondsToString(pTime: Long): String {
            return  String.format("%d.%02d", pTime / 3600, (pTime % 3600 / 60))
        }
    }
    /**
     * Clears the list and refills it from the given list, which must not be null, then redraws
     * every row.
     */
    fun setData(list: ArrayList<TimesheetModel>?) {
        this.empList.clear()
        this.empList.addAll(list!!)
        notifyDataSetChanged()
    }
}
