/*
 * Binds one timesheet row per TimesheetModel, showing start and end times, worked hours and notes,
 * and opens the Update screen for rows in the current week. Each bind reads today's week and
 * parses the row's date into a Calendar. It then computes worked seconds from the two time
 * strings, adjusting for overnight shifts and the lunch break, and formats them through
 * EmployeeTimeSheetAdapter.secondsToString.
 */
package com.pelnemex.sheet.MyWork

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employer.EmployeeTimeSheetAdapter
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CalenderAdapter(var context: Context, var models: ArrayList<TimesheetModel>) : RecyclerView.Adapter<CalenderAdapter.MyViewHolder>() {

    /**
     * Worked time of the row being bound, held in seconds despite the name; it is reset and
     * recomputed on every bind.
     */
    var totalHours: Long = 0
    var week_number: Int = 0
    var currentWeekOfYear: Int = 0

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = models[position];
        val date = Date();
        val calander = Calendar.getInstance()
        calander.time = date
        // Recomputed on every bind; the click listener reads this field later, so at click time it
        // holds today's week from the most recent bind.
        currentWeekOfYear = calander.get(Calendar.WEEK_OF_YEAR)

        /*Calander*/
        var rowDate = Calendar.getInstance()
        // The date is split on dashes and read as year, month and day in that order; a null date
        // or a non-numeric part throws here.
        var datesplit = model.date?.split("-");
        rowDate.set(Calendar.YEAR, datesplit?.get(0)?.toInt()!!)
        // Calendar months count from zero, so the month part is reduced by one.
        rowDate.set(Calendar.MONTH, datesplit?.get(1)?.toInt()!! - 1)
        rowDate.set(Calendar.DAY_OF_MONTH, datesplit?.get(2)?.toInt()!!)

        week_number = rowDate.get(Calendar.WEEK_OF_YEAR);

        if (model.startTimeDetails != null) {
            holder.start.text = model.startTimeDetails?.startTime
        }
        // A row without end details shows zero hours, not the total of the row bound before it.
        totalHours = 0
        if (model.endTimeDetails != null) {
            holder.end.text = model.endTimeDetails?.endTime
            val startDate = AppHelper.getDateObj(model.startTimeDetails?.startTime.toString())
            val endDate = AppHelper.getDateObj(model.endTimeDetails?.endTime.toString())


            // Both times are parsed onto the same base day, so their difference is the worked
            // span: for example, 05:30 PM minus 09:00 AM is 30600 seconds.
            totalHours=ConvertTimeStringToLong(model.endTimeDetails?.endTime.toString())-ConvertTimeStringToLong(model.startTimeDetails?.startTime.toString())
            // End time on the next day
            if (endDate!!.time < startDate!!.time) {
                // This wraps an overnight shift: 02:00 AM minus 10:00 PM gives -72000, and adding
                // 86400 makes it 14400 seconds.
                totalHours += 86400
            }

            // Deduct a 30 minute lunch break
            if (model.isLunchBreak == true)
                // The 30600 second example drops to 28800 seconds, which is eight hours.
                totalHours -= 1800
        }
        val totalText = EmployeeTimeSheetAdapter.secondsToString(totalHours)

        holder.total.text = "$totalText hrs"

        if (!TextUtils.isEmpty(model.notes)) {
            holder.noteTv.text = model.notes
            holder.noteTv.visibility = View.VISIBLE
            holder.note_ttl_tv.visibility = View.VISIBLE

        } else {
            // Blank notes show a dash placeholder; both branches keep the note views visible.
            holder.noteTv.text = "          -- "
            holder.noteTv.visibility = View.VISIBLE
            holder.note_ttl_tv.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {

            // Only rows in the current week open the editor: this row's own week and week-based
            // year against today's.
            if (rowDate.get(Calendar.WEEK_OF_YEAR) == currentWeekOfYear && rowDate.weekYear == calander.weekYear){
                val intent = Intent(context, Update::class.java)
                intent.putExtra("employeeId", model.employeeId)

                intent.putExtra("Data", Gson().toJson(model))
                context.startActivity(intent)
            }

        }


    }

    // Parses a "hh:mm a" time into seconds
    fun ConvertTimeStringToLong(time: String): Long {
        // The AM/PM marker is read in the default locale; a string that does not match this
        // pattern throws ParseException.
        val formatter = SimpleDateFormat("hh:mm a")
        val date = formatter.parse(time)
        // Integer division truncates milliseconds to whole seconds; the shared base date and
        // time-zone offset cancel out when two results are subtracted.
        return date.time/1000
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.weekday_new_row, parent, false)
        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var weekClick: LinearLayout = itemView.findViewById(R.id.weekclick_row)
        var start: TextView = itemView.findViewById(R.id.starttimes)
        var end: TextView = itemView.findViewById(R.id.endtimes)
        var total: TextView = itemView.findViewById(R.id.totalHours)
        var noteTv: TextView = itemView.findViewById(R.id.notetext)
        var note_ttl_tv: TextView = itemView.findViewById(R.id.abcdef)

    }
}
