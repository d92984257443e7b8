/*
 * Shows the current employee's timesheet entries for one project over the last 60 days up to
 * today. When the view is created it settles on a project, keeps that project's id in a field and
 * finds the list, then posts a request to "timesheets/get" with the project id, employee id, date
 * range and auth token. The loading dialog opens before the request and closes in both the success
 * and the error callback. A non-empty response replaces the contents of the field list and
 * attaches a new adapter built on it, and a 401 error opens the login screen.
 */
package com.pelnemex.sheet.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employee.adapters.ProjectHoursListAdapter
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import com.pelnemex.sheet.newModel.client.ProjectModel
import com.pelnemex.sheet.newModel.timesheetmodel.GetTimesheetModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class HoursPager(var projectModel: ProjectModel? = null): Fragment() {

    private var datalist: RecyclerView?=null
    var id:String=""
    private val employeeTimeSheetModels: ArrayList<TimesheetModel> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_taskpager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated by the system (after a rotation) without its project, it lists the host screen's.
        if (projectModel == null) projectModel = (activity as? Detail_Task_Pagr)?.projectModel

        // When there is no project or no id, toString on null gives the text "null", and that text
        // is what gets sent as projectId.
        id = projectModel?.id.toString()
        datalist=view.findViewById(R.id.datalist)
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        getTimesheetAPIcall()
    }

    fun getTimesheetAPIcall(){
        val client = RestClient(requireContext())
        Loader.shared?.showCustomDialog(requireContext(),"")

        // Get the date today using Calendar object.
        val today = Calendar.getInstance()
        // Formatting today and parsing it back gives midnight of today, so only the calendar day
        // is kept.
        val endformattedDate = SimpleDateFormat("yyyy-MM-dd").format(today.time)
        // Using DateFormat format method we can create a string
        // representation of a date with the defined format.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date: Date = dateFormat.parse(endformattedDate)
        val newCalendar = Calendar.getInstance()
        newCalendar.time = date

        // 60 days back from today

        newCalendar.add(Calendar.DAY_OF_MONTH, -60)

        val startformattedDate = dateFormat.format(newCalendar.time)


        val mainObj = JSONObject()
        mainObj.put("projectId",id)
        mainObj.put("employeeId", Controller.CurrentUser.getEmployeeId(requireContext()))
        // Both dates use the yyyy-MM-dd form, and the range runs from 60 days ago up to and
        // including today.
        mainObj.put("startDate",startformattedDate.toString())
        mainObj.put("endDate",endformattedDate.toString())

        val header = HashMap<String, String>()
        header["Content-Type"] = "application/json"
        // The stored token is sent as the header value exactly as it is, with no scheme prefix
        // added.
        header["Authorization"] = Controller.CurrentUser.getAuthToken(requireContext()).toString()
        client.post("timesheets/get", header, mainObj.toString(), RestCallback(
            requireContext(), GetTimesheetModel::class.java,object : OnResponseListener<GetTimesheetModel>{
                override fun onSuccess(body: GetTimesheetModel) {
                    Loader.shared?.cancelCustomDialog()
                    // An empty result leaves the list as it was, so earlier rows stay visible, or
                    // nothing shows if no adapter was set yet.
                    if (body.timesheets.isNotEmpty()) {
                        employeeTimeSheetModels.clear()
                        // The adapter is given this same list object, so the rows come from the
                        // data copied in here.
                        employeeTimeSheetModels.addAll(body.timesheets)
                        // A fragment left before the response arrives has no activity and shows
                        // nothing.
                        datalist?.adapter = ProjectHoursListAdapter(activity ?: return,employeeTimeSheetModels)
                    }
                }

                override fun onError(throwable: Throwable, errorCode: Int) {
                    // Only 401 sends the user to login; every other error just closes the dialog
                    // and leaves the screen unchanged.
                    if(errorCode==401)
                    {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }))
    }
}
