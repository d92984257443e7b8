/*
 * Shows a horizontal strip of 90 calendar days and, under it, the timesheet entries returned by
 * the "timesheets/get" endpoint for the selected date. onCreate builds the day strip, wires the
 * navigation buttons, sets selDate to the current time and requests that date's entries.
 * getDateFromMyCalendar, the MyCalendarINterface callback, updates selDate and the day label,
 * shows or hides the add button, and requests again. selDate is the state everything shares: it
 * sets the request date and the day label, and it is passed to AddTimeSheetDate. Each reply
 * refills listData, which feeds the list.
 */
package com.pelnemex.sheet.employee.activity

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.MyWork.AddTimeSheetDate
import com.pelnemex.sheet.MyWork.CalenderAdapter
import com.pelnemex.sheet.MyWork.MyCalendar
import com.pelnemex.sheet.MyWork.MyCalendarINterface
import com.pelnemex.sheet.MyWork.myCalendarData
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.adapters.MapCalendarAdapter
import com.pelnemex.sheet.newModel.timesheetmodel.GetTimesheetModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.json.JSONObject

class CalenderActivity : AppCompatActivity(), MyCalendarINterface {
    companion object {
        /**
         * Used as the tag for every Log.e call in this class.
         */
        const val TAG = "WeeklyNewTAG"
        /**
         * Despite the name, it is divided by densityDpi in calculateSpeedPerPixel to get
         * milliseconds per pixel. At 480 dpi that is about 0.0042 ms per pixel, so 1000 px scroll
         * in roughly 4 ms.
         */
        val MILLISECONDS_PER_INCH = 2f

        /**
         * Formats seconds as whole hours, a dot, then two-digit minutes, not as a decimal fraction
         * of an hour. For example, 3725 gives 3725/3600 = 1 and (3725 % 3600)/60 = 125/60 = 2, so
         * the result is "1.02". Leftover seconds are dropped.
         */
        fun secondsToString(pTime: Long): String {
            return String.format("%d.%02d", pTime / 3600, pTime % 3600 / 60)
        }
    }

    private var homebtn: ImageView? = null
    private var profilebtn: ImageView? = null
    private var client: ImageView? = null
    private var ivSchedule: ImageView? = null
    var emptyTv: TextView? = null
    var recyclerView: RecyclerView? = null
    var daynameTv: TextView? = null
    var userId: String? = null
    var name: String? = null

    var calendar_recyclerView: RecyclerView? = null
    var authToken: String? = null
    private var calendarAdapter: MapCalendarAdapter? = null

    var calenderAdapter: CalenderAdapter? = null
    /**
     * The request code clears this list and the reply code appends to it. Every CalenderAdapter
     * built in onSuccess wraps this same list.
     */
    private var listData = ArrayList<TimesheetModel>()

    var selDate: DateTime? = null

    /**
     * Filled once by prepareCalendarData. MapCalendarAdapter holds this same list, so adding to it
     * and then notifying updates the strip.
     */
    private val calendarList = mutableListOf<MyCalendar>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calender)

        homebtn = findViewById(R.id.home)
        client = findViewById(R.id.iv_client_dtails)
        ivSchedule = findViewById(R.id.ivSchedule)
        profilebtn = findViewById(R.id.logo)
        calendar_recyclerView = findViewById(R.id.calndr_rec)

        authToken = Controller.CurrentUser.getAuthToken(this)

        // The adapter must exist before prepareCalendarData runs, because that method calls
        // notifyDataSetChanged on it through !!.
        calendarAdapter = MapCalendarAdapter(calendarList, this, this)
        calendar_recyclerView?.setHasFixedSize(true)
        val calendarLayoutManager = SpeedyLinearLayoutManager(this)
        calendarLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        // Makes position 18 of the 90 day entries the initial scroll position.
        calendarLayoutManager.scrollToPosition(18)

        calendar_recyclerView?.layoutManager = calendarLayoutManager
        calendar_recyclerView?.adapter = calendarAdapter

        homebtn?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    HomeActivity::class.java
                )
            )
        }

        client?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ClientsActivity::class.java
                )
            )
        }

        ivSchedule?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ScheduleActivity::class.java
                )
            )
        }
        profilebtn?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ProfileActivity::class.java
                )
            )
        }

        var iv_back=findViewById<ImageView>(R.id.ic_back)
        iv_back?.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

        recyclerView = findViewById(R.id.recylerView_id_weekly)
        emptyTv = findViewById(R.id.empty_data)
        daynameTv = findViewById(R.id.DayName)

        prepareCalendarData()
        // The click lambda reads selDate when the button is tapped, so the extra carries the most
        // recently selected day, not the value at registration.
        findViewById<ImageView>(R.id.add).setOnClickListener {
            startActivity(Intent(this, AddTimeSheetDate::class.java)
                .putExtra("DATE_",selDate as Serializable?)
            )
        }


        val simpledateformat = SimpleDateFormat("EEEE");
        val date = Calendar.getInstance()
        // Must come before getCurrentTimeSheet below, which dereferences selDate with !!.
        selDate=DateTime()
        daynameTv?.text = simpledateformat.format(date.time)?.toString()
        val calenderyear = date[Calendar.YEAR]

        // The year argument is passed along, but getCurrentTimeSheet builds its date from selDate
        // alone.
        getCurrentTimeSheet(calenderyear)
        
        var layoutManager=LinearLayoutManager(this)
        layoutManager.stackFromEnd=true
        // With reverseLayout, position 0 is laid out at the bottom, so the first entry added to
        // listData appears lowest.
        layoutManager.reverseLayout=true
        recyclerView?.layoutManager=layoutManager
        recyclerView?.setHasFixedSize(true)

    }

    private fun prepareCalendarData() {
        // Starts from the day given by myCalendarData(-21). Each getNextWeekDay(1) call then moves
        // one day forward, producing 90 consecutive days whose list index is stored as the last
        // MyCalendar argument.
        val mCalendarData = myCalendarData(-21)
        for (i in 0..89) {
            val myCalendar = MyCalendar(mCalendarData.weekDay,
                mCalendarData.day.toString(),
                mCalendarData.month.toString(),
                mCalendarData.year,i)
            calendarList.add(myCalendar)
            mCalendarData.getNextWeekDay(1)
        }
        calendarAdapter!!.notifyDataSetChanged()
    }

    /**
     * Only smoothScrollToPosition is changed; the scroll direction comes from this layout
     * manager's own computeScrollVectorForPosition, so it follows the horizontal orientation set
     * in onCreate.
     */
    inner class SpeedyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView,
            state: RecyclerView.State,
            position: Int
        ) {
            val smoothScroller: LinearSmoothScroller =
                object : LinearSmoothScroller(recyclerView.context) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return this@SpeedyLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
                    }

                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                    }
                }
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }

    fun getCurrentTimeSheet(year: Int) {
        val calendar = Calendar.getInstance()
        // Joda day-of-year, month and year are copied field by field into a java.util.Calendar so
        // it can be formatted with SimpleDateFormat below.
        calendar[Calendar.DAY_OF_YEAR] = selDate!!.dayOfYear
        calendar[Calendar.MONTH] = selDate!!.monthOfYear
        calendar[Calendar.YEAR] = selDate!!.year
        calendar[Calendar.WEEK_OF_YEAR]

        // Old entries are cleared before the request returns. On the first call calenderAdapter is
        // still null, so the notify is skipped.
        listData.clear()
        calenderAdapter?.notifyDataSetChanged()

        val simpleDateFormats = SimpleDateFormat("yyyy-MM-dd")
        // The same yyyy-MM-dd string is sent as both startDate and endDate, so the request covers
        // a single day.
        val currentWeekReference = simpleDateFormats.format(calendar.time)

        getTimesheetAPIcall(
            currentWeekReference,
            currentWeekReference,
            Controller.CurrentUser.getEmployeeId(this).toString()
        )
    }

    fun getTimesheetAPIcall(startDate: String, endDate: String, employee_id : String) {
        val client = RestClient(this)
        // The loader opened here is closed in both onSuccess and onError.
        Loader.shared?.showCustomDialog(this, "")
        val json = JSONObject()
        json.put("employeeId", employee_id)
        json.put("startDate", startDate)
        json.put("endDate", endDate)

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // The stored auth token is sent as-is as the Authorization header value.
        headers["Authorization"] = authToken.toString()

        val param = json.toString()

        client.post(
            "timesheets/get",
            headers,
            param,
            RestCallback(this, GetTimesheetModel::class.java, object : OnResponseListener<GetTimesheetModel> {
                override fun onSuccess(response: GetTimesheetModel) {
                    // Closes the loader before any branch, so it is dismissed even when the reply
                    // holds no listable entries.
                    Loader.shared?.cancelCustomDialog()
                    // none() is also true for an empty timesheets list, so an empty reply takes
                    // this branch too.
                    if (response.timesheets.none { it.projectId == null }) {
                        recyclerView!!.visibility = View.INVISIBLE
                        emptyTv!!.visibility = View.VISIBLE
                    } else {
                        for (i in 0 until response.timesheets.size) {
                            // Only entries with a null projectId are listed; a reply with none
                            // shows the empty view above.
                            if (response.timesheets[i].projectId == null){
                                if (response.timesheets.isEmpty()) {
                                    recyclerView!!.visibility = View.INVISIBLE
                                    emptyTv!!.visibility = View.VISIBLE
                                } else {
                                    listData.add(response.timesheets[i])
                                    recyclerView!!.visibility = View.VISIBLE
                                    emptyTv!!.visibility = View.INVISIBLE
                                    calenderAdapter =
                                        CalenderAdapter(this@CalenderActivity, listData)
                                    recyclerView!!.adapter = calenderAdapter
                                }
                            }
                        }
                    }
                }

                override fun onError(error: Throwable, statusCode: Int) {
                    // A 401 opens LoginActivity. This activity is not finished, and the loader is
                    // still closed on the next line.
                    if (statusCode == 401){
                        var intent = Intent(this@CalenderActivity, LoginActivity::class.java)
                        startActivity(intent)

                    }
                    Loader.shared?.cancelCustomDialog()
                }
            })
        )
    }

    fun getNameOfDay(year: Int, dayOfYear: Int): String {
        val days = arrayOf(
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday"
        )
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        // Setting DAY_OF_YEAR on the chosen year makes Calendar resolve the matching date.
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear)
        // let us calculate of which day of the week this day is
        return days[calendar[Calendar.DAY_OF_WEEK] - 1]
    }

    override fun getDateFromMyCalendar(date: String?, month: String?, year: Int) {

            // The month part is whatever MyCalendar passed in. The MMM pattern below parses it as
            // a month name in the default locale.
            val dateText = "$date/$month/$year"

           var outgoingDateFormat = SimpleDateFormat("dd/MMM/yyyy")

            val parsedDate: Date? = try {
                outgoingDateFormat.parse(dateText)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
            // a null date gives the current time
            var selectedDate = DateTime(parsedDate)
            val currentDate = System.currentTimeMillis()
            val dateTime = Calendar.getInstance()
            dateTime.timeInMillis = currentDate

            // strDate built from this format is used only in the log line at 320.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            var selectedMillis = selectedDate.millis

            val strDate = sdf.format(selectedMillis)


            // Updating selDate here is what makes getCurrentTimeSheet at the end of this method
            // fetch the tapped day.
            selDate = selectedDate
            daynameTv!!.text = getNameOfDay(selectedDate.year, selectedDate.dayOfYear)
            Log.e(TAG, "$selectedDate --- $strDate --- "+selectedDate.dayOfYear)


        val dayOfYear= selectedDate.dayOfYear
            val currentDate1 = dayOfYear.toString()

            val d = java.util.Date()
            val cal = Calendar.getInstance()
            cal.setTime(d)

            // Today's week-of-year, compared below with the week number of the selected date.
            val currentDay = cal.get(Calendar.WEEK_OF_YEAR);

            val   selectedCalendar = Calendar.getInstance();
             // LocalDate.toString() gives "yyyy-MM-dd", so the parts are year, month and day. The
             // month is reduced by 1 because Calendar months are zero-based; for example, "03"
             // becomes Calendar.MONTH 2.
             selectedCalendar[Calendar.YEAR] = selectedDate.toLocalDate().toString().split("-")[0].toInt()
            selectedCalendar[Calendar.MONTH] = selectedDate.toLocalDate().toString().split("-")[1].toInt()-1
            selectedCalendar[Calendar.DATE] = selectedDate.toLocalDate().toString().split("-")[2].toInt()

            var selectedDay =selectedCalendar.get(Calendar.WEEK_OF_YEAR);

            // Only the two week-of-year numbers are compared. The add button is visible when they
            // match and removed from layout (GONE) otherwise.
            if (selectedDay==currentDay){
                findViewById<ImageView>(R.id.add).visibility = View.VISIBLE
            }else{
                findViewById<ImageView>(R.id.add).visibility = View.GONE
            }


        // Refetches entries for the new selDate. The year argument does not change the requested
        // date.
        getCurrentTimeSheet(year)

        Log.e(TAG, "getDateFromMyCalendar: date: $date month: $month year: $year")
    }



}
