/*
 * Groups timesheet rows by the week each falls in and shows one card per week. Construction turns
 * each row's dash-separated date into a dd/MM/yyyy string and passes it to AppHelper.getWeekend.
 * The parsed results are de-duplicated and sorted newest first into weekendlist, which sets the
 * item count. Each bind scans every row again and inflates a day row for each one in the card's
 * week, showing its worked time less an optional lunch break and adding it to the card total.
 * Tapping a day row sends that row, as JSON, to the hosting Detail_Task_Pagr activity. The df
 * pattern created in init is reused when binding.
 */
package com.pelnemex.sheet.employee.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.utils.AppConstant
import org.json.JSONException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date

class ProjectHoursListAdapter(
    var context: Activity,
    var userList: ArrayList<TimesheetModel>
) : RecyclerView.Adapter<ProjectHoursListAdapter.EmployeeViewHolder>() {
    /**
     * Distinct week dates of all rows, newest first once init finishes; adapter position pos
     * indexes this list, not userList.
     */
    private var weekendlist: ArrayList<Date>? = null
    private var df: SimpleDateFormat? = null
    /**
     * Re-read from Controller.CurrentUser on each bind; when true, the lunch deduction applies to
     * every row, not only rows whose isLunchBreak is true.
     */
    private var isLunchBreakByDefault: Boolean? = null

    fun getWeekendlist(): ArrayList<Date>? {
        return weekendlist
    }

    fun setWeekendlist(weekendlist: ArrayList<Date>?) {
        this.weekendlist = weekendlist
    }

    fun getDf(): SimpleDateFormat? {
        return df
    }

    fun setDf(df: SimpleDateFormat?) {
        this.df = df
    }

    init {
        this.weekendlist = ArrayList()
        if (userList.size > 0) {
            for (i in 0 until userList.size) {
                try {
                    // df is only created inside this loop, so it stays null for an empty list;
                    // binding still works because getItemCount is then zero.
                    df = SimpleDateFormat("dd/MM/yyyy")
                    // Row dates are split on dashes as year, month, day; the month is one-based,
                    // hence the minus one for Calendar.
                    val rowDate = userList[i].date
                    val items =
                        rowDate!!.split("-").toTypedArray()
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.DAY_OF_MONTH] = items[2].toInt()
                    calendar[Calendar.MONTH] = items[1].toInt() - 1
                    calendar[Calendar.YEAR] = items[0].toInt()
                    // The date is re-formatted as dd/MM/yyyy for getWeekend, whose result is
                    // parsed with the same pattern below.
                    val formattedDate = df!!.format(calendar.time)
                    val weekend = AppHelper.getWeekend(formattedDate)
                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                    val date = sdf.parse(weekend)
                    weekendlist!!.add(date)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        // remove duplicate weeks, newest first
        val hs: MutableSet<Date> = HashSet()
        hs.addAll(weekendlist!!)
        weekendlist!!.clear()
        weekendlist!!.addAll(hs)
        val reverseOrder = Collections.reverseOrder<Date>()
        Collections.sort(weekendlist, reverseOrder)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): EmployeeViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.project_hours_new, viewGroup, false)
        return EmployeeViewHolder(itemView)
    }

    override fun onBindViewHolder(vh: EmployeeViewHolder, pos: Int) {
        isLunchBreakByDefault =
            Controller.CurrentUser.getIsLunchBreakByDefault(context)
        // The header shows this card's week date in the same dd/MM/yyyy pattern.
        vh.name.text = "Project Hours (Weekend:" + df?.format(weekendlist!![pos]) + ")"
        var grandToatalTimeinms: Long = 0
        var start_time_: TextView? = null
        var end_time_: TextView? = null
        var total_: TextView? = null
        var d: Date? = null
        var itemTime: Long = 0
        // A holder bound again keeps the rows of its last bind; they are built anew below.
        vh.listdate.removeAllViews()
        // Every bind rescans the whole row list and keeps only rows whose computed week equals
        // this card's week.
        if (userList.size > 0) {
            for (i in 0 until userList.size) {
                val rowDate = userList[i].date
                val items =
                    rowDate!!.split("-").toTypedArray()
                val calendar = Calendar.getInstance()
                calendar[Calendar.DAY_OF_MONTH] = items[2].toInt()
                calendar[Calendar.MONTH] = items[1].toInt() - 1
                calendar[Calendar.YEAR] = items[0].toInt()
                val formattedDate = df!!.format(calendar.time)
                val weekend = AppHelper.getWeekend(formattedDate)
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                d = sdf.parse(weekend)
                // only rows that belong to this item's week
                if (weekendlist!![pos].toString() + "" == d.toString() + "") {
                    val inflater =
                        context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    @SuppressLint("InflateParams") val rowView =
                        inflater.inflate(R.layout.innerlayout_new, null)

                    val dayweek = rowView.findViewById<TextView>(R.id.dayweek)
                    start_time_ = rowView.findViewById<TextView>(R.id.start_time)
                    end_time_ = rowView.findViewById<TextView>(R.id.end_time)
                    total_ = rowView.findViewById<TextView>(R.id.total)
                    val clicklays =
                        rowView.findViewById<LinearLayout>(R.id.clicklays)

                    dayweek.setText(AppConstant.getDayNameFromDate(userList[i].date.toString()))
                    start_time_.setText(userList[i].startTimeDetails?.startTime)

                    if (userList[i].endTimeDetails!=null) {
                        end_time_.setText(userList[i].endTimeDetails?.endTime)
                        // The arithmetic below treats this difference as seconds; a row without
                        // endTimeDetails shows End and counts zero.
                        val endTime = AppConstant.ConvertTimeStringToLong(userList[i].date.toString(),userList[i].endTimeDetails?.endTime.toString())
                        val startTime = AppConstant.ConvertTimeStringToLong(userList[i].date.toString(),userList[i].startTimeDetails?.startTime.toString())
                        itemTime = endTime - startTime
                    } else {
                        end_time_.setText("End")
                        itemTime = 0;
                    }
                    // deduct a 30 minute lunch break
                    if (itemTime > 1800L && (userList[i].isLunchBreak == true || isLunchBreakByDefault == true)) {
                        itemTime -= 1800L
                    }
                    // Example: 9000 s with a lunch break becomes 7200, giving hour 2 and minutes
                    // 0, shown as 2.00; 5400 s without one shows 1.30.
                    val hour = (itemTime / 3600).toInt()
                    val minutes = (itemTime % 3600).toInt() / 60
                    grandToatalTimeinms += itemTime
                    total_.setText("  $hour.$minutes")
                    // Minutes are zero-padded so 5 minutes reads .05 rather than .5; the earlier
                    // setText is overwritten in that case.
                    if (minutes < 10) {
                        total_.setText("  $hour.0$minutes")
                    }

                    // Kept per row so each click listener serialises the row it was built for.
                    val currentPos = i

                    clicklays.setOnClickListener {
                        // The activity passed to the adapter must be a Detail_Task_Pagr, or this
                        // cast throws; the row goes to its update method as Gson JSON.
                        try {
                            (context as Detail_Task_Pagr).update(
                                Gson().toJson(
                                    userList[currentPos]
                                )
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    vh.listdate.addView(rowView)
                }
            }
        }
        // The card total is the sum of the per-row seconds after lunch deductions, formatted the
        // same way as each row.
        val hour = (grandToatalTimeinms / 3600).toInt()
        val minutes = (grandToatalTimeinms % 3600).toInt() / 60
        vh.totalall.text = "Total:  $hour.$minutes"
        if (minutes < 10) {
            vh.totalall.text = "Total:  $hour.0$minutes"
        }
    }

    override fun getItemCount(): Int {
        return weekendlist?.size ?: 0
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the same
     * position.
     */
    override fun getItemViewType(i: Int): Int {
        return i
    }

    inner class EmployeeViewHolder // init the item view's
    internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var total: TextView? = null
        var totalall: TextView
        var start_time: TextView? = null
        var end_time: TextView? = null
        var listdate: LinearLayout

        init {
            totalall = itemView.findViewById<TextView>(R.id.totalall)
            name = itemView.findViewById<TextView>(R.id.name)
            listdate = itemView.findViewById<LinearLayout>(R.id.listdate)
        }
    }
}
