/*
 * Shows the employer's roster for one Monday-to-Sunday week at a time and lets the user step
 * between weeks. On start, init reads today's week and the auth token, fills in the week label and
 * calls getEmployeeAPICALL. When employees come back they are cached in lstGetEmployee, and
 * getTimesheetAPIcall then fetches the rosters for the chosen week, attaches employee names to
 * each roster and binds requestList to the RecyclerView. The Next and Prev handlers change
 * weekOfYear and call getTimesheetAPIcall again with the cached employees, so names are only
 * filled in once the employee list has arrived.
 */
package com.pelnemex.sheet.employee.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.adapters.ScheduleAdapter
import com.pelnemex.sheet.newModel.Roaster.EmployeeModel
import com.pelnemex.sheet.newModel.Roaster.RoasterModel
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeListModel
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeLoginModel
import com.pelnemex.sheet.newModel.getEmployee.GetRoaster
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

class ScheduleActivity : AppCompatActivity() {

    /**
     * Read only in init, to seed the week and year fields.
     */
    private var calendar: Calendar? = null
    var year = 0
    /**
     * Today's week number, used as the upper limit for the Next button.
     */
    var currentWeekOfYear: Int = 0
    /**
     * The week being shown; Next and Prev change it and every date range is built from it.
     */
    var weekOfYear = 0

    var authToken: String? = null


    /**
     * Employee cache from users/getEmployees, matched by id against each roster to supply names.
     */
    private val lstGetEmployee = ArrayList<GetEmployeeLoginModel>()

    /**
     * Each of these getters calls findViewById on every access, so they only resolve after
     * setContentView in onCreate.
     */
    private val rvScheduleList: RecyclerView get() = findViewById(R.id.rvScheduleList)
    private val ivHome: View? get() = findViewById(R.id.ivHome)
    private val ivCalender: View? get() = findViewById(R.id.ivCalender)
    private val ivClients: View? get() = findViewById(R.id.ivClients)
    private val ivProfile: View? get() = findViewById(R.id.ivProfile)
    private val icBack: View? get() = findViewById(R.id.icBack)
    private val cvNext: View? get() = findViewById(R.id.cvNext)
    private val cvPrev: View? get() = findViewById(R.id.cvPrev)
    private val tvshowDate: TextView? get() = findViewById(R.id.tvshowDate)
    private val tvNoRoaster: View get() = findViewById(R.id.tvNoRoaster)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        // init must come after setContentView because it writes to tvshowDate through the view
        // getters.
        init()
        manageOnClick()
    }


    /**
     * Cleared and refilled on each non-empty roster response; the adapter is built over this same
     * list.
     */
    private var requestList: ArrayList<RoasterModel> = ArrayList()

    /**
     * Builds a new ScheduleAdapter over requestList on every call; getTimesheetAPIcall calls it
     * once per roster, so the last call shows the whole list.
     */
    private fun BindData() {
        rvScheduleList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = ScheduleAdapter(this, requestList)
        rvScheduleList?.removeAllViews()
        rvScheduleList?.removeAllViewsInLayout()
        rvScheduleList?.adapter = adapter
    }

    /**
     * Posts the employer id to users/getEmployees; a non-empty result is cached and triggers the
     * roster request for weekOfYear.
     */
    private fun getEmployeeAPICALL() {
        val client = RestClient(this@ScheduleActivity)
        // This dialog is closed by getTimesheetAPIcall's callbacks, by onSuccess below when no
        // employees come back, or by onError below.
        Loader.shared?.showCustomDialog(this@ScheduleActivity, "")
        val jsonObject = JSONObject()

        jsonObject.put("employerId", CurrentUser.getEmployerId(this@ScheduleActivity))

        val headers = HashMap<String, String?>()
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = authToken.toString()
        client.post(
            "users/getEmployees",
            headers,
            jsonObject.toString(),
            RestCallback(
                this@ScheduleActivity,
                GetEmployeeListModel::class.java,
                object : OnResponseListener<GetEmployeeListModel> {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(response: GetEmployeeListModel) {
                        // With no employees, no roster request is made, so this is the only place
                        // the dialog gets closed on that path.
                        if (response.employees.isNullOrEmpty()) Loader.shared?.cancelCustomDialog()
                        if (response.employees != null) {
                            if (response.employees!!.isNotEmpty()) {
                                lstGetEmployee.clear()
                                lstGetEmployee.addAll(response.employees!!)

                                // The ISO range "yyyy-MM-dd - yyyy-MM-dd" is split on the spaced
                                // dash, which the unspaced hyphens inside each date never match,
                                // so index 0 is Monday and index 1 is Sunday.
                                val startDate = getStartDateEndDateOFWeek(
                                    weekOfYear,
                                    getComperedYear()
                                ).split(" - ")[0]

                                val endDate = getStartDateEndDateOFWeek(
                                    weekOfYear,
                                    getComperedYear()
                                ).split(" - ")[1]
                                getTimesheetAPIcall(
                                    startDate,
                                    endDate,
                                    CurrentUser.getEmployerId(this@ScheduleActivity).toString()
                                )
                            }
                        }
                    }

                    override fun onError(throwable: Throwable, errorCode: Int) {
                        // A 401 opens LoginActivity without finishing this activity; the dialog is
                        // closed on every error code.
                        if (errorCode == 401) {
                            val i =
                                Intent(this@ScheduleActivity, LoginActivity::class.java)
                            startActivity(i)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }

    private fun manageOnClick() {
        // CLEAR_TOP brings an existing HomeActivity to the front and removes the activities above
        // it, rather than stacking a new copy.
        ivHome?.setOnClickListener {
            val intent =
                Intent(this, HomeActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        ivCalender?.setOnClickListener {
            startActivity(
                Intent(this, CalenderActivity::class.java)
            )
        }
        ivClients?.setOnClickListener {
            startActivity(
                Intent(this, ClientsActivity::class.java)
            )
        }
        ivProfile?.setOnClickListener {
            startActivity(
                Intent(this, ProfileActivity::class.java)
            )
        }

        icBack?.setOnClickListener {
            onBackPressed()
        }

        cvNext?.setOnClickListener {
            // Next only moves forward while the shown week is before today's week, so weeks after
            // the current one can't be reached.
            if (weekOfYear < currentWeekOfYear) {
                weekOfYear += 1
                tvshowDate?.text = getStartEndOFWeek(weekOfYear, getComperedYear())

                val startDate = getStartDateEndDateOFWeek(
                    weekOfYear,
                    getComperedYear()
                ).split(" - ")[0]

                val endDate = getStartDateEndDateOFWeek(
                    weekOfYear,
                    getComperedYear()
                ).split(" - ")[1]
                getTimesheetAPIcall(startDate, endDate, CurrentUser.getEmployerId(this).toString())
                Loader.shared?.showCustomDialog(this, "")
            }
        }

        cvPrev?.setOnClickListener {
            // Calendar is lenient by default, so a week number of zero or below rolls back into
            // the prior year when the date is computed.
            weekOfYear -= 1
            tvshowDate?.text = getStartEndOFWeek(weekOfYear, getComperedYear())

            val startDate = getStartDateEndDateOFWeek(
                weekOfYear,
                getComperedYear()
            ).split(" - ")[0]

            val endDate = getStartDateEndDateOFWeek(
                weekOfYear,
                getComperedYear()
            ).split(" - ")[1]
            getTimesheetAPIcall(startDate, endDate, CurrentUser.getEmployerId(this).toString())
            Loader.shared?.showCustomDialog(this, "")
        }
    }

    @SuppressLint("SetTextI18n")
    fun getTimesheetAPIcall(startDate: String, endDate: String, employee_id: String) {
        val client = RestClient(this@ScheduleActivity)
        val jsonObject = JSONObject()
        jsonObject.put("employerId", employee_id)
        jsonObject.put("startDate", startDate)
        jsonObject.put("endDate", endDate)
        val headers = HashMap<String, String?>()
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = authToken.toString()
        client.post(
            "rosters/getRosters",
            headers,
            jsonObject.toString(),
            RestCallback(
                this@ScheduleActivity,
                GetRoaster::class.java,
                object : OnResponseListener<GetRoaster> {
                    override fun onSuccess(response: GetRoaster) {
                        Loader.shared?.cancelCustomDialog()
                        // A non-empty list replaces requestList entirely; an empty one only swaps
                        // the list for the no-roster message.
                        if (response.rosters!!.isNotEmpty()) {
                            requestList.clear()
                            val size = response.rosters!!.size
                            if (size > 0) {
                                for (i in 0 until size) {
                                    // Each roster gets a fresh list here, so grouped employees
                                    // from this response are never added to older entries.
                                    response.rosters!![i].employeeModel = ArrayList()
                                    val employeeCount = lstGetEmployee.size
                                    if (employeeCount > 0) {

                                        for (j in 0 until employeeCount) {

                                            // A roster either has one employeeId, which only sets
                                            // employeeName, or an employees id list, which builds
                                            // employeeModel.
                                            if (response.rosters!![i].employeeId != null) {
                                                if (lstGetEmployee[j].id == response.rosters!![i].employeeId) {
                                                    response.rosters!![i].employeeName =
                                                        lstGetEmployee[j].fullName
                                                }
                                            } else {
                                                val idCount =
                                                    response.rosters!![i].employees!!.size
                                                if (idCount > 0)
                                                    // The inner loop runs for each cached employee, so
                                                    // the entries follow lstGetEmployee order. For
                                                    // example, ids [b, a] with cache [a, b] give the
                                                    // models a then b, and an id missing from the cache
                                                    // adds nothing.
                                                    for (k in 0 until idCount) {
                                                        if (lstGetEmployee[j].id == response.rosters!![i].employees!![k]) {
                                                            response.rosters!![i].employeeModel?.add(
                                                                EmployeeModel(
                                                                    lstGetEmployee[j].id,
                                                                    lstGetEmployee[j].fullName
                                                                )
                                                            )
                                                        }
                                                    }
                                            }
                                        }
                                    }
                                    // These run once per roster; with three rosters the adapter is
                                    // rebuilt three times, and the last build holds all three.
                                    rvScheduleList.visibility = View.VISIBLE
                                    tvNoRoaster.visibility = View.GONE
                                    requestList.add(response.rosters!![i])
                                    BindData()
                                }
                            }
                        } else {
                            rvScheduleList.visibility = View.GONE
                            tvNoRoaster.visibility = View.VISIBLE
                        }
                    }

                    override fun onError(throwable: Throwable, errorCode: Int) {
                        if (errorCode == 401) {
                            val i =
                                Intent(this@ScheduleActivity, LoginActivity::class.java)
                            startActivity(i)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }

    private fun init() {
        calendar = Calendar.getInstance()
        currentWeekOfYear = calendar!![Calendar.WEEK_OF_YEAR]
        weekOfYear = currentWeekOfYear
        // Stored but not read again; labels and requests take their year from getComperedYear.
        year = calendar!![Calendar.YEAR]
        authToken = CurrentUser.getAuthToken(this)

        // The label uses getComperedYear(), as do the Next and Prev handlers.
        tvshowDate?.text = getStartEndOFWeek(weekOfYear, getComperedYear())

        getEmployeeAPICALL()
    }

    /**
     * Returns the display label for a week, built as "dd'suffix' MMM - dd'suffix' MMM", from
     * Monday to the date six days later.
     */
    fun getStartEndOFWeek(enterWeek: Int, enterYear: Int): String {
        val calendar = Calendar.getInstance()
        // Calendar only resolves these fields when a value is next read, so Monday of the given
        // week and year is what the DAY_OF_MONTH read below returns.
        calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        calendar[Calendar.WEEK_OF_YEAR] = enterWeek
        calendar[Calendar.YEAR] = enterYear

        // The suffix is quoted so SimpleDateFormat prints it as literal text and doesn't read its
        // letters as pattern fields. Each date takes the suffix of its own day of the month.
        var format = SimpleDateFormat("dd'" + suffixes[calendar[Calendar.DAY_OF_MONTH] - 1] + "' MMM")


        val startDate = format.format(calendar.time)

        // Six days after Monday is the Sunday ending the week; adding to DAY_OF_MONTH carries over
        // into the next month or year.
        calendar.add(Calendar.DAY_OF_MONTH, 6)
        format = SimpleDateFormat("dd'" + suffixes[calendar[Calendar.DAY_OF_MONTH] - 1] + "' MMM")


        val endDate = format.format(calendar.time)


        return "$startDate - $endDate"
    }

    /**
     * Same Monday-to-Sunday range as getStartEndOFWeek, but in yyyy-MM-dd form for request bodies,
     * joined by " - " so callers can split it.
     */
    fun getStartDateEndDateOFWeek(enterWeek: Int, enterYear: Int): String {
        val calendar = Calendar.getInstance()
        calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        calendar[Calendar.WEEK_OF_YEAR] = enterWeek
        calendar[Calendar.YEAR] = enterYear

        val format = SimpleDateFormat("yyyy-MM-dd")


        val startDate = format.format(calendar.time)

        calendar.add(Calendar.DAY_OF_MONTH, 6)


        val endDate = format.format(calendar.time)


        return "$startDate - $endDate"
    }

    // Ordinal suffixes for the day numbers of a month
    companion object {
        /**
         * Indexed by day of month minus one, with 31 entries for days 1 to 31; for example, day 22
         * reads index 21 and gives "nd".
         */
        var suffixes = arrayOf(
            "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            "st"
        )
    }


    /**
     * Works from today's week, not weekOfYear. It takes this week's Monday and the date six days
     * later; both branches return that later date's year, so a week that starts in late December
     * and ends in January counts as the new year.
     */
    private fun getComperedYear(): Int {
        val c = Calendar.getInstance()
        c[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        val firstDay: Int = c[Calendar.YEAR]
        c.add(Calendar.DAY_OF_MONTH, 6)
        val lastDay: Int = c[Calendar.YEAR]
        return if (firstDay != lastDay) lastDay else firstDay
    }


}
