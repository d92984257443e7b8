/*
 * Builds a weekly roster: seven rows, Monday to Sunday, each listing a card for every schedule
 * entry in userList whose day matches that row. dayList maps each position to a day number from 1
 * to 7, and onBindViewHolder turns that number into the day name. It then clears the row's
 * container and inflates one schedule_layout card per match, coloured by roleColor and filled
 * either as one employee's shift or as a role shift with its assigned names. Convert24to12 formats
 * the start and end times shown on each card.
 */
package com.pelnemex.sheet.employee.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnemex.sheet.R
import com.pelnemex.sheet.newModel.Roaster.RoasterModel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ScheduleAdapter(
    var context: Context,
    var userList: ArrayList<RoasterModel>
) : RecyclerView.Adapter<ScheduleAdapter.EmployeeViewHolder>() {

    /**
     * Day numbers in row order: position 0 holds 1 (Monday) and position 6 holds 7 (Sunday).
     */
    var dayList: ArrayList<Int>? = null

    init {
        dayList = ArrayList()

        dayList?.add(1)
        dayList?.add(2)
        dayList?.add(3)
        dayList?.add(4)
        dayList?.add(5)
        dayList?.add(6)
        dayList?.add(7)


    }

    /**
     * Returning the position gives each of the seven rows its own view type, so RecyclerView only
     * hands a holder back to the same day position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EmployeeViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.schedule_day_name_item, viewGroup, false)
        return EmployeeViewHolder(view)
    }
    override fun onBindViewHolder(holder: EmployeeViewHolder, pos: Int) {
        if (dayList?.get(pos) == 1) {
            holder.tvDayName.text = "Monday"
        } else if (dayList?.get(pos) == 2) {
            holder.tvDayName.text = "Tuesday"
        } else if (dayList?.get(pos) == 3) {
            holder.tvDayName.text = "Wednesday"
        } else if (dayList?.get(pos) == 4) {
            holder.tvDayName.text = "Thursday"
        } else if (dayList?.get(pos) == 5) {
            holder.tvDayName.text = "Friday"
        } else if (dayList?.get(pos) == 6) {
            holder.tvDayName.text = "Saturday"
        } else if (dayList?.get(pos) == 7) {
            holder.tvDayName.text = "Sunday"
        }
        // A holder bound again keeps the cards of its last bind; they are built anew below.
        holder.lstData.removeAllViews()

        if(userList.size > 0)
        {
            for(i in userList.indices)
            {
                // The !! requires every model's schedules list to be non-null; a null list throws
                // here.
                if((userList[i].schedules?.size)!! > 0)
                {
                    for(j in 0 until userList[i].schedules?.size!!)
                    {
                        // Both sides are compared as strings, so a schedule day of 3 matches row
                        // position 2 whether day holds a number or text.
                        if(dayList?.get(pos).toString()==userList[i].schedules?.get(j)?.day.toString())
                        {
                            val layoutInflater = context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            // Inflated with no parent, so the card is attached only by the addView
                            // call below.
                            val scheduleLayout = layoutInflater.inflate(R.layout.schedule_layout, null)

                            val tvTime: TextView = scheduleLayout.findViewById(R.id.tvTime)
                            val cvSchedule: CardView = scheduleLayout.findViewById(R.id.cvSchedule)
                            val tvRole: TextView = scheduleLayout.findViewById(R.id.tvRole)
                            val tvRoleDescription: TextView = scheduleLayout.findViewById(R.id.tvRoleDescription)
                            val tvUsers: TextView = scheduleLayout.findViewById(R.id.tvUsers)

                            // Any roleColor other than pink, blue, violet or null leaves the card
                            // colour set by the layout.
                            when (userList[i].roleColor) {
                                "pink" -> {
                                    cvSchedule.setCardBackgroundColor(ContextCompat.getColor((context), R.color.lightpink))
                                }
                                "blue" -> {
                                    cvSchedule.setCardBackgroundColor(ContextCompat.getColor((context), R.color.lightblue))
                                }
                                "violet" -> {
                                    cvSchedule.setCardBackgroundColor(ContextCompat.getColor((context), R.color.violet))
                                }
                                null -> {
                                    cvSchedule.setCardBackgroundColor(ContextCompat.getColor((context), R.color.yellow))
                                }
                            }

                            // A null roleName marks an individual employee's shift: the card shows
                            // that employee's name and hides the role description and user list.
                            if(userList[i].roleName==null) {
                                tvTime.text = Convert24to12(userList[i].schedules?.get(j)?.startTime.toString()) + " - " + Convert24to12(userList[i].schedules?.get(j)?.endTime.toString())
                                tvRole.text = userList[i].employeeName
                                tvRoleDescription.visibility = View.GONE
                                tvUsers.visibility = View.GONE
                            }else{
                                tvTime.text = Convert24to12(userList[i].schedules?.get(j)?.startTime.toString()) + " - " + Convert24to12(userList[i].schedules?.get(j)?.endTime.toString())
                                tvRole.text = userList[i].roleName
                                tvRoleDescription.text = userList[i].roleDescription
                                var users = ""
                                // Takes one name for each index of employees, read from
                                // employeeModel at the same index; the names Ann and Bo give "Ann
                                // , Bo".
                                for(k in userList[i].employees!!.indices){
                                    if(users.isEmpty()){users = userList[i].employeeModel?.get(k)?.employeeName.toString()}else{users = users + " , "+userList[i].employeeModel?.get(k)?.employeeName}
                                }
                                tvUsers.text = users
                            }
                            // Once a card is added the child count stays above zero, so the
                            // no-shift label is not shown again during this bind.
                            holder.tvNoShift.visibility = View.GONE
                            holder.lstData.addView(scheduleLayout)
                        }else if (holder.lstData.childCount == 0){
                            holder.tvNoShift.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }



    }

    inner class EmployeeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvDayName: TextView = view.findViewById(R.id.tvDayName)
        var lstData: LinearLayout = view.findViewById(R.id.lstData)
        var tvNoShift: TextView = view.findViewById(R.id.tvNoShift)
    }

    override fun getItemCount(): Int {
        // Seven, from the list filled in init.
        return dayList?.size!!
    }
    /**
     * Parses HH:mm and reformats it on the 12-hour clock with the default locale's AM/PM marker,
     * so 14:30 becomes 02:30 PM in an English locale. Text that does not match HH:mm makes parse
     * throw ParseException.
     */
    fun Convert24to12(time: String): String {

        val df = SimpleDateFormat("HH:mm")
        val date: Date = df.parse(time)
        val formattedTime = SimpleDateFormat("hh:mm aa").format(date)

        return formattedTime

    }
}
