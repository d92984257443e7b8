/*
 * Shows an employer's employees in a list loaded from a REST endpoint, and lets the user add one
 * by code, remove one, filter the rows by name and open one employee's timesheet. On view creation
 * it copies the stored employer values into fields, requests the user details to learn the
 * lunch-break default, and then requests the employee list. The add and remove requests reload the
 * list when the reply carries the expected message. lstGetEmployee holds the last full list from
 * the server, and SerchEmployeeName builds the filtered lstEmployeeName from it. Every request
 * sends the stored auth token, and a 401 error opens LoginActivity.
 */
package com.pelnemex.sheet.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employer.EmployeeNameAdapter
import com.pelnemex.sheet.employer.EmployeeTimesheetActivity
import com.pelnemex.sheet.newModel.LoginModel
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeListModel
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeLoginModel
import com.pelnemex.sheet.newModel.userModel
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both adapter listener interfaces and registers itself on the adapter in
 * onViewCreated, so row taps and delete taps come back to this class.
 */
class ListFragment : Fragment(), EmployeeNameAdapter.OnDeleteItemClickListener,
    EmployeeNameAdapter.OnItemClickListener {
    /**
     * Filled by getDataFromSharedPref and sent as the Authorization header of every request, so
     * that method must run before any request starts.
     */
    var authToken: String? = null

    var employeeNameAdapter: EmployeeNameAdapter? = null
    /**
     * Filtered rows rebuilt by SerchEmployeeName; it never changes the full list it reads from.
     */
    private val lstEmployeeName = ArrayList<GetEmployeeLoginModel>()
    /**
     * Full list from the latest getEmployees reply, and the only source the name search reads.
     */
    private var lstGetEmployee = ArrayList<GetEmployeeLoginModel>()
    /**
     * These values are copied from Controller.CurrentUser and sent unchanged in the importEmployee
     * body; empId is also the employerId of the list and remove requests.
     */
    var empId: String? = null
    var emprName: String? = null
    var emprEmail: String? = null
    var cmpName: String? = null
    var startDate: String? = null
    var startWeek: String? = null
    var phoneNo: String? = null
    var notiData: String? = null
    /**
     * Stays null until the user-details reply arrives; with org.json a null value leaves the key
     * out of the import body.
     */
    var isLunchDefault: Boolean? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_listpager, container, false)
    }

    /**
     * Each value is read once per view creation, so a change to the stored values shows here only
     * after the view is created again.
     */
    private fun getDataFromSharedPref() {

        empId = Controller.CurrentUser.getEmployerId(requireContext())
        emprName = Controller.CurrentUser.getEmployerFullName(requireContext())
        emprEmail = Controller.CurrentUser.getEmployerEmailAddress(requireContext())
        authToken = Controller.CurrentUser.getAuthToken(requireContext())
        cmpName = Controller.CurrentUser.getCompanyName(requireContext())
        startDate = Controller.CurrentUser.getTimesheetStartDate(requireContext())
        startWeek = Controller.CurrentUser.getTimesheetStartWeek(requireContext())
        phoneNo = Controller.CurrentUser.getEmployerPhoneNumber(requireContext())
        notiData = Controller.CurrentUser.getNotificationData(requireContext())

    }

    /**
     * Posts the current employer id and, on success, saves isLunchBreakByDefault both in
     * isLunchDefault and in Controller.CurrentUser for later import requests.
     */
    private fun getUserDetailsAPI() {

        val restClient = context?.let { RestClient(it) }
        val obj = JSONObject()

        obj.put("userId", context?.let { Controller.CurrentUser.getEmployerId(it) })

        val mHeaderData: HashMap<String, String> = HashMap()
        mHeaderData["Content-Type"] = "application/json"
        // The token is sent as stored, with no scheme prefix added.
        mHeaderData["Authorization"] = authToken.toString()


        restClient?.post("users/getUserDetails", mHeaderData, obj.toString(),
            RestCallback(requireContext(), userModel::class.java, object : OnResponseListener<userModel> {

                override fun onSuccess(response: userModel) {

                    // Without a user in the reply, or with the fragment left before it arrived,
                    // isLunchDefault stays null and the stored setting is not changed.
                    if (response.user != null && context != null) {
                        isLunchDefault = response.user.isLunchBreakByDefault
                        Controller.CurrentUser.setIsLunchBreakByDefault(requireContext(), response.user.isLunchBreakByDefault)

                    }
                }

                override fun onError(error: Throwable, code: Int) {
                    // Only 401 opens the login screen; other errors just close the loader, and the
                    // fragment is not removed.
                    if (code == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }))
    }

    /**
     * The order matters: the fields must be filled before the requests read them, and the adapter
     * must exist before the list reply calls setData on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getDataFromSharedPref()
        getUserDetailsAPI()
        employeeNameAdapter = EmployeeNameAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rcEnameList).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rcEnameList).adapter = employeeNameAdapter
        employeeNameAdapter?.setOnItemClickListener(this)
        employeeNameAdapter?.setOnDeleteItemClickListener(this)

        getEmployeeAPICALL()
        val tvAddEmployee = requireView().findViewById<TextView>(R.id.tvAddEmployee)
        tvAddEmployee.setOnClickListener(View.OnClickListener { showAddEmployeeDialog(requireContext()) })

    }

    /**
     * Shows the loader and posts employerId; it runs on first load and again after each successful
     * add or remove.
     */
    private fun getEmployeeAPICALL() {
        val restClient = context?.let { RestClient(it) }
        context?.let { Loader.shared?.showCustomDialog(it, "") }

        val obj = JSONObject()

        obj.put("employerId", empId)

        val mHeaderData: HashMap<String, String> = HashMap()
        mHeaderData["Content-Type"] = "application/json"
        mHeaderData["Authorization"] = authToken.toString()

        restClient?.post("users/getEmployees", mHeaderData, obj.toString(),
            RestCallback(requireContext(), GetEmployeeListModel::class.java, object : OnResponseListener<GetEmployeeListModel> {
                override fun onSuccess(response: GetEmployeeListModel) {
                    Loader.shared?.cancelCustomDialog()
                    // The rows show the reply's list, an empty one included; a null list leaves them as they were.
                    if (response.employees != null) {
                        // The list is refilled in place, so the same ArrayList object is passed to
                        // setData each time; a search in progress is replaced by the full list.
                        lstGetEmployee.clear()
                        lstGetEmployee.addAll(response.employees)
                        employeeNameAdapter?.setData(lstGetEmployee)
                    }
                }

                override fun onError(error: Throwable, code: Int) {
                    if (code == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }))
    }

    /**
     * Builds a dialog each time it is called; only the code field is read and sent.
     */
    private fun showAddEmployeeDialog(context: Context) {
        val custom_dialog = Dialog(context)
        custom_dialog.setContentView(R.layout.custom_add_employee_dialog)

        val params = WindowManager.LayoutParams()
        val window = custom_dialog.window
        if (window != null) {
            // Copies the window's current attributes so that only the width (full screen) and
            // height (fit content) change.
            params.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }

        val addView: TextView = custom_dialog.findViewById(R.id.tvAdd)
        val cancelView: TextView = custom_dialog.findViewById(R.id.tvCancel)
        var edEmpCode: EditText = custom_dialog.findViewById(R.id.edEmpCode)

        addView.setOnClickListener(View.OnClickListener {
            var isValid = true

            // A code made only of spaces or control characters counts as empty. The untrimmed text
            // is still what gets sent, so "  A1 " passes and goes out as "  A1 ".
            if (edEmpCode.text.toString().trim { it <= ' ' }.isEmpty()) {
                edEmpCode.error = getString(R.string.enter_name)
                isValid = false
            }


            if (isValid) {
                AddEmployeApicall(edEmpCode.text.toString())
                // The dialog closes as soon as the request starts; the result shows only through
                // the loader, a toast or the reloaded list.
                custom_dialog.dismiss()
            }
        })
        cancelView.setOnClickListener(View.OnClickListener { custom_dialog.cancel() })

        // Touching outside does not close the dialog; tvCancel does.
        custom_dialog.setCanceledOnTouchOutside(false)

        custom_dialog.show()
    }

    /**
     * An empty query restores every row. Otherwise a row is kept when its fullName contains the
     * query without regard to case, so "an" keeps "Ann" and "Dan", and a null fullName never
     * matches.
     */
    fun SerchEmployeeName(query: String) {
        lstEmployeeName.clear()
        if (TextUtils.isEmpty(query)) {
            lstEmployeeName.addAll(lstGetEmployee)
        } else {

            for (searchData in lstGetEmployee) {
                // Both sides are lowercased with the default locale before a case-sensitive
                // contains, which makes the match case-insensitive for that locale.
                if (searchData.fullName?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault()), ignoreCase = false) == true) {
                    lstEmployeeName.add(searchData)
                }
            }
        }
        // When nothing matches, the list shows no rows.
        employeeNameAdapter?.setData(lstEmployeeName)
        employeeNameAdapter?.notifyDataSetChanged()
    }

    /**
     * The position is not used: the employee is removed by id alone, with no confirmation step.
     */
    override fun onDeleteItemClick(position: Int, employId: String?) {
        removeEmployeApicall(employId)
    }

    /**
     * Posts the employer and employee ids. Only a case-insensitive "employee_removed" reply
     * reloads the list; any other message only closes the loader.
     */
    private fun removeEmployeApicall(employId: String?) {
        val restClient = context?.let { RestClient(it) }
        context?.let { Loader.shared?.showCustomDialog(it, "") }

        val obj = JSONObject()

        obj.put("employerId", empId)
        obj.put("employeeId", employId)

        val mHeaderData: HashMap<String, String> = HashMap()
        mHeaderData["Content-Type"] = "application/json"
        mHeaderData["Authorization"] = authToken.toString()

        restClient?.post("users/removeEmployee", mHeaderData, obj.toString(),
            RestCallback(requireContext(), LoginModel::class.java, object : OnResponseListener<LoginModel> {
                override fun onSuccess(response: LoginModel) {
                    Loader.shared?.cancelCustomDialog()
                    if (response.message.equals("employee_removed", true)) {
                        getEmployeeAPICALL()
                    }
                }

                override fun onError(error: Throwable, code: Int) {
                    if (code == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }))
    }

    /**
     * Sends the typed employee code together with the employer profile fields read by
     * getDataFromSharedPref.
     */
    private fun AddEmployeApicall(employeId: String?) {
        val restClient = context?.let { RestClient(it) }
        context?.let { Loader.shared?.showCustomDialog(it, "") }

        val obj = JSONObject()
        obj.put("employerId", empId)
        obj.put("employerFullName", emprName)
        obj.put("employerEmailAddress", emprEmail)
        obj.put("employeeCode", employeId)
        obj.put("companyName", cmpName)
        obj.put("timesheetStartDate", startDate)
        obj.put("timesheetStartWeek", startWeek)
        obj.put("phoneNumber", phoneNo)
        obj.put("isLunchBreakByDefault", isLunchDefault)
        // notiData must be the text of a JSON array; otherwise the JSONArray constructor throws
        // before the request is sent, while the loader is already showing.
        obj.put("notifications", JSONArray(notiData))

        val mHeaderData: HashMap<String, String> = HashMap()
        mHeaderData["Content-Type"] = "application/json"
        mHeaderData["Authorization"] = authToken.toString()

        restClient?.post("users/importEmployee", mHeaderData, obj.toString(),
            RestCallback(requireContext(), LoginModel::class.java, object : OnResponseListener<LoginModel> {
                override fun onSuccess(response: LoginModel) {
                    Loader.shared?.cancelCustomDialog()
                    // Replies are matched case-insensitively. Only "employee_imported" reloads the
                    // list, "invalid_user" shows a toast (unless the fragment was left before the
                    // reply), and any other message is ignored.
                    if (response.message.equals("employee_imported", true)) {
                        getEmployeeAPICALL()
                    } else if (response.message.equals("invalid_user", true) && context != null) {
                        ToastMessage.showMessage(requireContext(), "Invalid User")
                    }
                }

                override fun onError(error: Throwable, code: Int) {
                    if (code == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            }))
    }

    /**
     * Opens EmployeeTimesheetActivity with the tapped row's id and name as the "employee_id" and
     * "employee_name" extras; the view and position are not used.
     */
    override fun onItemClick(view: View?, position: Int, userId: String?, name: String?) {
        val mIntent = Intent(requireContext(), EmployeeTimesheetActivity::class.java)
        mIntent.putExtra("employee_id", userId)
        mIntent.putExtra("employee_name", name)
        startActivity(mIntent)

    }
}
