/*
 * Shows one employee's timesheet rows for a single week and lets the user step back through
 * earlier weeks or forward up to the current week. onCreate reads the employee id and name from
 * the intent, sets up the week state from a Calendar, and fetches the first week. The arrow
 * handlers change weekOfYear, clear the shared list and fetch again. getTimesheetAPIcall posts the
 * week's start and end dates and then either fills the list that the adapter shows or shows the
 * no-data label. A 401 error opens the login screen.
 */
package com.pelnemex.sheet.employer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.newModel.timesheetmodel.GetTimesheetModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.utils.AppConstant

import java.util.Calendar

import org.json.JSONObject

class EmployeeTimesheetActivity : AppCompatActivity() {


    var employee_id: String? = null

    /**
     * Owned by the activity and handed to the adapter through setData; it is cleared and refilled
     * in place rather than replaced.
     */
    private var employeeTimeSheetModels = arrayListOf<TimesheetModel>()
    private lateinit var calendar: Calendar
    var weekOfYear = 0
    /**
     * Fixed in onCreate and used only as the upper bound for the right arrow.
     */
    var currentWeekOfYear = 0
    var year = 0
    var authToken: String? = null

    var employeeTimeSheetAdapter: EmployeeTimeSheetAdapter? = null
    var employee_name: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.employee_timesheet)


        employee_id = intent.getStringExtra("employee_id")
        employee_name = intent.getStringExtra("employee_name")
        findViewById<TextView>(R.id.tvactionBarBackTitle).setText(employee_name)

        authToken = Controller.CurrentUser.getAuthToken(this)

        employeeTimeSheetAdapter = EmployeeTimeSheetAdapter(this@EmployeeTimesheetActivity)

        calendar = Calendar.getInstance()

        // The week number follows the default locale's rules for first day of week and minimal
        // days in the first week.
        weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR)
        currentWeekOfYear = weekOfYear
        year = calendar.get(Calendar.YEAR)
        findViewById<TextView>(R.id.tvShowDate)?.setText(
            AppConstant.getStartEndOFWeek(
                weekOfYear,
                getComperedYear()
            )
        )

        AppConstant.getStartDateEndDateOFWeek(weekOfYear, getComperedYear())
        findViewById<TextView>(R.id.tvShowWeekId)?.setText("Week $weekOfYear")
        findViewById<ImageView>(R.id.ic_back).setOnClickListener {
            onBackPressed()
        }
        // getTimesheetAPIcall shows the same dialog again, and only its callbacks dismiss it.
        Loader.shared?.showCustomDialog(this@EmployeeTimesheetActivity, "")

        // The date range comes back as one string, and splitting on " - " yields start at index 0
        // and end at index 1; without that separator, index 1 throws.
        getTimesheetAPIcall(
            AppConstant.getStartDateEndDateOFWeek(
                weekOfYear,
                getComperedYear()
            ).split(" - ")[0],
            AppConstant.getStartDateEndDateOFWeek(
                weekOfYear,
                getComperedYear()
            ).split(" - ")[1],
            employee_id.toString()
        )
        findViewById<ImageView>(R.id.ivleft).setOnClickListener {
            Loader.shared?.showCustomDialog(this@EmployeeTimesheetActivity, "")
            // Clearing and pushing the empty list first means the previous week's rows disappear
            // while the new request is loading.
            employeeTimeSheetModels.clear()
            employeeTimeSheetAdapter?.setData(employeeTimeSheetModels)
            // No lower bound is checked here, so the decremented value goes straight to
            // AppConstant even below 1.
            weekOfYear--
            findViewById<TextView>(R.id.tvShowDate)?.setText(
                AppConstant.getStartEndOFWeek(
                    weekOfYear,
                    getComperedYear()
                )
            )
            findViewById<TextView>(R.id.tvShowWeekId)?.setText("Week $weekOfYear")
            getTimesheetAPIcall(
                AppConstant.getStartDateEndDateOFWeek(
                    weekOfYear,
                    getComperedYear()
                ).split(" - ")[0],
                AppConstant.getStartDateEndDateOFWeek(
                    weekOfYear,
                    getComperedYear()
                ).split(" - ")[1],
                employee_id.toString()
            )
        }
        findViewById<ImageView>(R.id.ivRight).setOnClickListener {
            // Example: with the current week 12 and week 10 shown, taps move to 11, then to 12,
            // and further taps do nothing.
            if (weekOfYear < currentWeekOfYear) {
                weekOfYear++
                Loader.shared?.showCustomDialog(this@EmployeeTimesheetActivity, "")
                employeeTimeSheetModels.clear()
                employeeTimeSheetAdapter?.setData(employeeTimeSheetModels)
                findViewById<TextView>(R.id.tvShowDate)?.setText(
                    AppConstant.getStartEndOFWeek(
                        weekOfYear,
                        getComperedYear()
                    )
                )
                findViewById<TextView>(R.id.tvShowWeekId)?.setText("Week $weekOfYear")
                getTimesheetAPIcall(
                    AppConstant.getStartDateEndDateOFWeek(
                        weekOfYear,
                        getComperedYear()
                    ).split(" - ")[0],
                    AppConstant.getStartDateEndDateOFWeek(
                        weekOfYear,
                        getComperedYear()
                    ).split(" - ")[1],
                    employee_id.toString()
                )
            }
        }
    }

    // Year of the current week: if it spans New Year, the year of its last day wins
    private fun getComperedYear(): Int {
        // Built from today's date on every call, so its result does not depend on weekOfYear.
        val cal = Calendar.getInstance()
        // Moves to the Monday of the current calendar week; with Monday on 30 December, adding 6
        // days reaches 5 January and the later year is returned.
        cal[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        val startYear = cal[Calendar.YEAR]
        cal.add(Calendar.DAY_OF_MONTH, 6)
        val endYear = cal[Calendar.YEAR]
        return if (startYear != endYear) {
            endYear
        } else {
            startYear
        }
    }

    /**
     * Sends employeeId, startDate and endDate as a JSON body to "timesheets/get", and RestCallback
     * parses the reply into GetTimesheetModel for the listener below.
     */
    fun getTimesheetAPIcall(startDate: String, endDate: String, employee_id: String) {
        val client = RestClient(this)
        Loader.shared?.showCustomDialog(this@EmployeeTimesheetActivity, "")
        val params = JSONObject()
        params.put("employeeId", employee_id)
        params.put("startDate", startDate)
        params.put("endDate", endDate)
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // The stored token is sent as the whole header value, with no scheme prefix added here.
        headers["Authorization"] = authToken.toString()
        client.post("timesheets/get", headers, params.toString(), RestCallback(
            this@EmployeeTimesheetActivity, GetTimesheetModel::class.java,
            object : OnResponseListener<GetTimesheetModel> {
                override fun onSuccess(body: GetTimesheetModel) {
                    // The loader is dismissed before any branching, so it closes whether or not
                    // rows came back.
                    Loader.shared?.cancelCustomDialog()
                    if (body.timesheets.isNotEmpty()) {
                        employeeTimeSheetModels.clear()
                        // Copying into the shared list keeps the adapter and the arrow handlers
                        // working on the same list.
                        employeeTimeSheetModels.addAll(body.timesheets)

                        if (employeeTimeSheetModels.isEmpty()) {
                            findViewById<RecyclerView>(R.id.rvShowEmployeeTime)?.visibility =
                                View.INVISIBLE
                            findViewById<TextView>(R.id.tvNoData)?.visibility = View.VISIBLE
                        } else {
                            findViewById<RecyclerView>(R.id.rvShowEmployeeTime)?.visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.tvNoData)?.visibility = View.INVISIBLE
                            // The layout manager and adapter are set again on every non-empty
                            // response, not once in onCreate.
                            findViewById<RecyclerView>(R.id.rvShowEmployeeTime)?.layoutManager =
                                LinearLayoutManager(this@EmployeeTimesheetActivity)
                            findViewById<RecyclerView>(R.id.rvShowEmployeeTime)?.adapter =
                                employeeTimeSheetAdapter
                            employeeTimeSheetAdapter?.setData(employeeTimeSheetModels)
                        }
                    } else {
                        // The list is not cleared here; an empty week relies on the arrow handler
                        // having cleared it before the request.
                        findViewById<RecyclerView>(R.id.rvShowEmployeeTime).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                }

                override fun onError(throwable: Throwable, errorCode: Int) {
                    // Only 401 navigates to login, and this activity stays on the back stack; any
                    // other error code only closes the loader.
                    if (errorCode == 401) {
                        val toLogin =
                            Intent(this@EmployeeTimesheetActivity, LoginActivity::class.java)
                        startActivity(toLogin)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }
        ))
    }
}
