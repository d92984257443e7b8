/*
 * Shows one client project, read as JSON from the launching intent, with a header, a client info
 * dialog and a two-tab pager (Info and Hours) that is rebuilt on every resume. update opens a
 * full-screen editor for one timesheet given as JSON. It fills the times, notes, lunch switch and
 * working-hours total, lets the user pick new start and end times, and posts either
 * timesheets/update or timesheets/delete. Both requests send the stored auth token and send a 401
 * reply to LoginActivity; a success closes the editor and calls setPager to build the fragments
 * again. The start and end position fields are activity state shared by three steps: update seeds
 * them from the timesheet, a location fix replaces them, and save reads them.
 */
package com.pelnemex.sheet.employeeScreens

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.fragment.HoursPager
import com.pelnemex.sheet.fragment.InfoPager
import com.pelnemex.sheet.newModel.LoginModel
import com.pelnemex.sheet.newModel.client.ProjectModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.utils.AppConstant
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs a project_data extra holding a ProjectModel as JSON. Without it projectModel stays null,
 * and the header and info dialog show the text null.
 */
class Detail_Task_Pagr : AppCompatActivity() {

    /**
     * Set at construction to the activity itself. Dialogs, time pickers and toasts all use it as
     * their context.
     */
    var context: Context = this

    var headers: TextView? = null
    /**
     * Whether the open editor counts a half hour of lunch. update resets it for each timesheet,
     * the lunch switch changes it, and both time pickers read it when they recompute the total.
     */
    private var lunch_eaten = false
    /**
     * Read once in onCreate from the current user's settings. When true, the lunch switch is
     * hidden and a loaded total over half an hour loses that half hour.
     */
    private var isLunchBreakByDefault: Boolean? = null
    /**
     * Both hold the lunch-switch total in seconds, after any lunch deduction. In this class only
     * the switch handler writes them.
     */
    var workingHours: Long = 0
    var rawWorkingHours: Long = 0
    /**
     * Parsed in onCreate, then passed to the info dialog and the pager fragments, and used for the
     * editor header.
     */
    var projectModel: ProjectModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_details)


        headers = findViewById(R.id.headers)

        isLunchBreakByDefault = Controller.CurrentUser.getIsLunchBreakByDefault(this)

        // The back icon is only wired when the layout has it; tapping it closes this screen.
        if (findViewById<ImageView>(R.id.ic_back) != null)
            findViewById<ImageView>(R.id.ic_back).setOnClickListener(View.OnClickListener {

                finish()

            })

        if (intent != null) {
            // The TypeToken carries the ProjectModel type to Gson for the parse.
            val jsonDes = object : TypeToken<ProjectModel>() {}.type
            projectModel = Gson().fromJson<ProjectModel>(
                intent.getStringExtra("project_data"),
                jsonDes
            )
            if (headers != null) headers!!.text = projectModel?.name.toString()
        }

        // The info icon opens a dialog with the client's contact details taken from projectModel.
        findViewById<ImageView>(R.id.icInfo).setOnClickListener {
            showInfoDialog(this,projectModel)
        }



    }

    /**
     * Builds a full-width dialog from info_tab and fills it from projectModel's clientModel. Name,
     * email, number and address go through toString, so a missing value appears as the text null.
     * Notes is set directly and shows blank when absent.
     */
    private fun showInfoDialog(context :Context,projectModel: ProjectModel?) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.info_tab)
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        // copyFrom keeps the dialog's existing window attributes, so only the width and height set
        // below differ.
        lp.copyFrom(window!!.attributes)

        // Clears the default window fill so only the layout itself draws.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp

        val Name = dialog.findViewById<TextView>(R.id.name)
        val email = dialog.findViewById<TextView>(R.id.email)
        val number = dialog.findViewById<TextView>(R.id.number)
        val address = dialog.findViewById<TextView>(R.id.locations)
        val notes = dialog.findViewById<TextView>(R.id.notes)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)


        Name.setText(projectModel?.clientModel?.name.toString())
        email.setText(projectModel?.clientModel?.emailAddress.toString())
        number.setText(projectModel?.clientModel?.phoneNumber.toString())
        address.setText(projectModel?.clientModel?.address.toString())
        notes.text = projectModel?.clientModel?.notes
        btnOk.setOnClickListener {
            dialog.dismiss()
        }
        // Outside taps do not close the dialog; the OK button dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()



    }

    /**
     * The pager is rebuilt on every resume, including the first one after onCreate, so new
     * fragments are created with projectModel whenever the user returns.
     */
    override fun onResume() {
        super.onResume()
        setPager(projectModel)
    }

    /**
     * Opens the edit dialog for one timesheet. header is a TimesheetModel as JSON; it is parsed
     * once here, and every handler below takes the id and date from that parsed copy.
     */
    fun update(header: String) {
        val jsonDes = object : TypeToken<TimesheetModel>() {}.type
        var timesheetModel = Gson().fromJson<TimesheetModel>(header, jsonDes)
        // A full theme with no title bar, so the editor covers the screen; the transparent
        // background removes the window fill.
        val d = Dialog(context, android.R.style.Theme_NoTitleBar)
        d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.setContentView(R.layout.update_hours_timesheet)
        d.findViewById<View>(R.id.back_arrows).setOnClickListener { d.dismiss() }
        var deletenow = d.findViewById<ImageView>(R.id.deletenow)
        // The delete icon is shown only in this editor. It posts the timesheet id to
        // timesheets/delete.
        deletenow.visibility = View.VISIBLE
        deletenow.setOnClickListener {
            var restClient = RestClient(this)
            Loader.shared?.showCustomDialog(this, "")
            var jsonObject = JSONObject()
            jsonObject.put("timesheetId", timesheetModel.timesheetId)
            val headers: MutableMap<String, String> = HashMap()
            headers["Content-Type"] = "application/json"
            headers["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()
            // The reply is read as a LoginModel, and only its message field is checked.
            restClient.post("timesheets/delete", headers, jsonObject.toString(), RestCallback<LoginModel>
            (this, LoginModel::class.java, object : OnResponseListener<LoginModel> {
                override fun onSuccess(response: LoginModel) {
                    Loader.shared?.cancelCustomDialog()
                    // Any other message only hides the loader, leaving the editor open.
                    if (response.message.equals("timesheet_deleted", true)) {
                        d.dismiss()
                        Toast.makeText(
                            context,
                            "Successfully delete",
                            Toast.LENGTH_LONG
                        ).show()
                        // Builds the tabs again after the delete.
                        setPager(projectModel)
                    }
                }

                override fun onError(
                    errorInfo: Throwable,
                    httpErrorCode: Int
                ) {
                    // A 401 opens LoginActivity without finishing this screen. The loader is
                    // hidden for every error.
                    if (httpErrorCode == 401) {
                        startActivity(Intent(this@Detail_Task_Pagr, LoginActivity::class.java))
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            })
            )

        }
        var dialogHeader = d.findViewById<TextView>(R.id.headers1)



        try {
            dialogHeader.text = projectModel?.name.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }




        var startTime = d.findViewById<TextView>(R.id.startTime)
        var endTime = d.findViewById<TextView>(R.id.endTime)
        var btSaveTimesheet = d.findViewById<Button>(R.id.btSaveTimesheet)
        var wrkHrs = d.findViewById<TextView>(R.id.wrkHrs)
        var addNotes = d.findViewById<TextInputEditText>(R.id.tiNotes)
        var cbLunchFS = d.findViewById<Switch>(R.id.cbLunchFS)
        var startLocation = d.findViewById<ImageButton>(R.id.sLocation)
        var endLocation = d.findViewById<ImageButton>(R.id.eLocation)
        // When lunch is on by default, the switch is hidden and the total loaded below already has
        // the half hour off.
        if (isLunchBreakByDefault == true) {
            cbLunchFS.visibility = View.GONE
        } else {
            cbLunchFS.visibility = View.VISIBLE
        }
        // Local copy of the timesheet's lunch flag, null when the timesheet has none. Both
        // branches below leave the switch enabled at full opacity.
        var isLunchBreak: Boolean? = null
        if (timesheetModel.isLunchBreak != null) {
            isLunchBreak = timesheetModel.isLunchBreak
            cbLunchFS.isEnabled = true
            cbLunchFS.alpha = 1F

        } else {
            cbLunchFS.isEnabled = true
            cbLunchFS.alpha = 1F

        }



        try {
            // Times are shown as stored. An open timesheet with no end time shows End and no
            // total.
            startTime.text = timesheetModel.startTimeDetails?.startTime
            if (timesheetModel.endTimeDetails?.endTime != null) {
                endTime.text = timesheetModel.endTimeDetails?.endTime
                // ConvertTimeStringToLong pairs the timesheet date with each clock time, and the
                // difference is the span in seconds.
                val endSeconds = AppConstant.ConvertTimeStringToLong(timesheetModel.date.toString(), timesheetModel.endTimeDetails?.endTime.toString())
                var millis =
                    endSeconds - AppConstant.ConvertTimeStringToLong(timesheetModel.date.toString(), timesheetModel.startTimeDetails?.startTime.toString())
                // values are in seconds; half an hour of lunch is taken off
                if (millis > 1800L && (timesheetModel.isLunchBreak == true || isLunchBreakByDefault == true)) {
                    millis = millis - 1800
                }

                // Example: 09:00 AM to 05:30 PM gives 30600 s. With lunch this drops to 28800, so
                // hours is 8 and minutes 0, shown as 8 hours 00 min because of the zero padding
                // below.
                val hours = millis / 3600
                val minutes = millis % 3600 / 60
                wrkHrs.text = "$hours hours $minutes min"
                if (minutes < 10) {
                    wrkHrs.text = "$hours hours 0$minutes min"
                }
            } else {
                endTime.text = "End"
            }
            // latlong is stored as "lat,long" text. Part 0 is the latitude and part 1 the
            // longitude. A timesheet saved without a fix holds "" or "null,null": no position.
            val startLat = timesheetModel.startTimeDetails?.location?.latlong?.split(",")?.getOrNull(0)?.toDoubleOrNull()
            val startLng = timesheetModel.startTimeDetails?.location?.latlong?.split(",")?.getOrNull(1)?.toDoubleOrNull()
            addNotes.setText(timesheetModel.notes)
            // These activity fields start from the saved timesheet. Saving without touching the
            // location buttons sends the stored positions and fix times back.
            sLatlong = if (startLat != null && startLng != null) LatLng(startLat, startLng) else null
            sAddress = timesheetModel.startTimeDetails?.location?.address
            scTime = timesheetModel.startTimeDetails?.actualTime

            val endLat = timesheetModel.endTimeDetails?.location?.latlong?.split(",")?.getOrNull(0)?.toDoubleOrNull()
            val endLng = timesheetModel.endTimeDetails?.location?.latlong?.split(",")?.getOrNull(1)?.toDoubleOrNull()
            eLatlong = if (endLat != null && endLng != null) LatLng(endLat, endLng) else null
            eAddress = timesheetModel.endTimeDetails?.location?.address
            ecTime = timesheetModel.endTimeDetails?.actualTime

            // lunch_eaten is an activity field: each dialog starts it from its timesheet's lunch
            // flag or the lunch default, as the loaded total above, until the switch changes it.
            lunch_eaten = isLunchBreakByDefault == true
            // A stored lunch flag checks the switch and turns lunch_eaten on, even when the
            // default is off.
            if (isLunchBreak == true) {
                cbLunchFS.isChecked = true
                lunch_eaten = true
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Recomputes the total from the two shown times each time the switch is tapped. Both texts
        // must be non-empty; otherwise a toast asks for times. The tap has already toggled
        // isChecked, so the branch follows the new state.
        cbLunchFS.setOnClickListener {
            if (startTime.text.toString().isNotEmpty() && endTime.text.toString().isNotEmpty()) {
                cbLunchFS.isEnabled = true
                cbLunchFS.alpha = 1F

                println("iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii  " + rawWorkingHours)
                if (cbLunchFS.isChecked) {
                    lunch_eaten = true
                    isLunchBreak = true
                    // AppHelper.getDateObj turns the shown clock text into a Date, and the start
                    // is taken as present.
                    val start = AppHelper.getDateObj(startTime.text.toString())
                    // An open timesheet's "End" gives no end time, and the total stays as it is.
                    val end = AppHelper.getDateObj(endTime.text.toString()) ?: return@setOnClickListener
                    var difference = end.time - start!!.time
                    // 1000*60*30-1 is 1799999 ms, so a total is only computed for spans of at
                    // least 30 minutes; shorter spans show zero. Example: 09:00 AM to 05:30 PM is
                    // 30600000 ms; less 1800000 for lunch gives 28800000, shown as 8 hours  0 min.
                    if (difference > 1000 * 60 * 30 - 1) {
                        if (end.time < start.time) {
                            difference += 86400000
                        }
                        // Both fields first take the full span in seconds. They are then
                        // overwritten with the span after lunch.
                        rawWorkingHours = difference / 1000
                        workingHours = difference / 1000
                        if (lunch_eaten) {
                            difference -= 30 * 60 * 1000
                            workingHours = difference / 1000
                            rawWorkingHours = difference / 1000
                        }
                        val hours = difference / (1000 * 60 * 60)
                        val minutes = difference / (1000 * 60) % 60
                        wrkHrs.text = "$hours hours  $minutes min "
                    } else wrkHrs.text = "0 hours  0 min "
                } else {
                    // Switching lunch off clears both flags. Because lunch_eaten is now false, the
                    // deduction step below is skipped and the full span is shown.
                    lunch_eaten = false
                    isLunchBreak = false
                    val start = AppHelper.getDateObj(startTime.text.toString())
                    val end = AppHelper.getDateObj(endTime.text.toString())
                    // difference stays null when the end text gives no Date, for example End on an
                    // open timesheet, and then the total is left as it is.
                    var difference = if (end != null) end.time - start!!.time else null
                    if (difference != null) {
                        if (difference > 1000 * 60 * 30 - 1) {
                            if (end!!.time < start!!.time) {
                                difference += 86400000
                            }
                            if (difference != null) rawWorkingHours = difference / 1000
                            if (difference != null) workingHours = difference / 1000
                            if (lunch_eaten) {
                                difference -= 30 * 60 * 1000
                                workingHours = difference / 1000
                                rawWorkingHours = difference / 1000
                            }
                            val hours = difference / (1000 * 60 * 60)
                            val minutes = difference / (1000 * 60) % 60
                            wrkHrs.text = "$hours hours  $minutes min "
                        } else wrkHrs.text = "0 hours  0 min "
                    }
                }
            } else {
                Toast.makeText(context, "Please Select Time", Toast.LENGTH_LONG).show()
            }
        }


        // Saving needs both time texts non-empty. An end time cleared after an invalid pick blocks
        // the save with a toast.
        btSaveTimesheet.setOnClickListener {
            if (startTime.text.toString().length > 0 && endTime.text.toString().length > 0) {
                try {
                    val restClient = RestClient(this)
                    Loader.shared?.showCustomDialog(this,"")
                    var startLocation=JSONObject()
                    // The position is sent as latitude,longitude text. With no position, both
                    // parts become null and the text is null,null, which update reads back as no
                    // position.
                    startLocation.put("latlong","${sLatlong?.latitude},${sLatlong?.longitude}")
                    startLocation.put("address",sAddress)

                    Log.e("JSONObject","startLocation====>"+startLocation)


                    var startTimeJson=JSONObject()
                    startTimeJson.put("startTime", startTime.text.toString())
                    // actualTime is the local clock time when the location button got a fix, or the
                    // timesheet's stored one until a fix has been received.
                    startTimeJson.put("actualTime", scTime)
                    startTimeJson.put("location",startLocation)

                    Log.e("JSONObject","startTime====>"+startTimeJson)

                    var endLocation=JSONObject()
                    // The end position uses the same text form, built from eLatlong.
                    endLocation.put("latlong","${eLatlong?.latitude},${eLatlong?.longitude}")
                    endLocation.put("address",eAddress)

                    Log.e("JSONObject","endLocation====>"+endLocation)


                    var endTimeJson=JSONObject()
                    endTimeJson.put("endTime", endTime.text.toString())
                    endTimeJson.put("actualTime", ecTime)
                    endTimeJson.put("location",endLocation)

                    Log.e("JSONObject","endTime====>"+endTimeJson)



                    // The body carries the id and date from the loaded timesheet, the times as
                    // shown, lunch from the switch state, the notes text, and isBillable, which is
                    // always true.
                    val jsonObject = JSONObject()
                    jsonObject.put("timesheetId", timesheetModel.timesheetId)
                    jsonObject.put("date", timesheetModel.date)
                    jsonObject.put(
                        "startTimeDetails", startTimeJson)
                    // An open timesheet that still shows End is sent without endTimeDetails.
                    if (endTime.text.toString() != "End") jsonObject.put(
                        "endTimeDetails",  endTimeJson)
                    if (cbLunchFS.isChecked) jsonObject.put("isLunchBreak", true) else jsonObject.put(
                        "isLunchBreak", false
                    )

                    jsonObject.put("notes", addNotes.text.toString())
                    jsonObject.put("isBillable", true)

                    Log.e("JSONObject","paramObject====>"+jsonObject)


                    val headers: MutableMap<String, String> = HashMap()
                    headers["Content-Type"] ="application/json"
                    headers["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()

                    restClient.post(
                        "timesheets/update",
                        headers,
                        jsonObject.toString(),
                        RestCallback<TimesheetModel>(this,TimesheetModel::class.java,object : OnResponseListener<TimesheetModel> {
                            override fun onSuccess(response: TimesheetModel) {
                                Loader.shared?.cancelCustomDialog()

                                // A reply whose message is timesheet_created only hides the
                                // loader, and the editor stays open. Any other message closes the
                                // editor and rebuilds the pager.
                                if (!response.message.equals("timesheet_created", ignoreCase = true)) {
                                    d.dismiss()
                                    Toast.makeText(
                                        context,
                                        "Successfully updated",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    setPager(projectModel)
                                }


                            }

                            // Errors are handled as for delete: a 401 opens LoginActivity, and the
                            // loader is always hidden.
                            override fun onError(errorInfo: Throwable, httpErrorCode: Int) {
                                if (httpErrorCode == 401) {
                                    val intent = Intent(this@Detail_Task_Pagr, LoginActivity::class.java)
                                    startActivity(intent)
                                }
                                Loader.shared?.cancelCustomDialog()
                            }
                        })

                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else Toast.makeText(context, "Fill all Fields", Toast.LENGTH_LONG).show()
        }
        // The start button does two things at once: it asks GetCurrentLocation for a fix and opens
        // a time picker. The fix arrives on its own through the callback and may land before or
        // after the time is picked.
        startLocation.setOnClickListener {

            GetCurrentLocation(this@Detail_Task_Pagr, object : GetCurrentLocation.OnCurrentLocationListener {
                override fun OnCurrentLocation(latLng: LatLng?, adress: String?) {
                    // Only a non-null position replaces the start fields. scTime records the
                    // phone's local clock time of the fix in hh:mm a form, and a failed lookup
                    // leaves the values seeded by update.
                    if (latLng != null) {
                        sLatlong = latLng
                        scTime = SimpleDateFormat("hh:mm a").format(Date())
                        sAddress = adress

                    }
                }
            })

            // The picker opens at the current time in 12-hour mode; the last argument false
            // selects that mode.
            val c = Calendar.getInstance()
            val hours = c[Calendar.HOUR_OF_DAY]
            val minute = c[Calendar.MINUTE]
            val tp = TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { timePicker, pickedHour, pickedMinute ->
                    var time = "$pickedHour:$pickedMinute"
                    // The picked hour and minute are joined as H:m text and reformatted: 14 and 5
                    // give 14:5, shown as 02:05 PM. parseDate returns empty text when parsing
                    // fails.
                    startTime.text = parseDate(time, "HH:mm", "hh:mm aa", false)
                    if (startTime.text.toString().length > 0) {

                        // getTime parses the clock text alone, so both times fall on the same
                        // reference day and their difference is seconds within a day. For example,
                        // 09:00 AM and 05:30 PM differ by 30600.
                        var sTime = getTime(startTime.text.toString(), "hh:mm aa").toLong()
                        var eTime = 0L


                        // The total is only recomputed when an end time is already set; End or
                        // empty text leaves it unchanged.
                        if (!endTime.text.toString().equals("End", ignoreCase = true)
                            && endTime.text.toString().isNotEmpty()) {

                            eTime = getTime(endTime.text.toString(), "hh:mm aa").toLong()

                            // An end earlier than the new start is rejected: the end and total are
                            // cleared and a toast asks for a later end, so save is blocked until a
                            // new end is picked.
                            if (eTime < sTime) {

                                endTime.text = ""
                                wrkHrs.text = ""

                                Toast.makeText(
                                    context,
                                    getString(R.string.selectendtimegrtter),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                var reamin = eTime.minus(sTime)

                                // A span of at least 1800 s enables the lunch switch and loses a
                                // half hour when lunch is on, and minutes under 10 get a leading
                                // zero. Example: 30600 less 1800 is 28800, so h is 8 and m is 0,
                                // shown as 8 hours 00 min.
                                if (reamin >= 1800) {
                                    cbLunchFS.isEnabled = true
                                    cbLunchFS.alpha = 1F
                                    if (lunch_eaten) {
                                        reamin -= 1800
                                    }
                                    var h = reamin / 3600
                                    var m = (reamin % 3600) / 60


                                    wrkHrs.text = "$h hours $m min"
                                    if (m < 10) wrkHrs.text = "$h hours 0$m min"


                                } else {
                                    // Under half an hour shows zero and greys the switch out at
                                    // half opacity; disabled, it ignores taps.
                                    wrkHrs.text = "0 hours 0 min"
                                    cbLunchFS.isEnabled = false
                                    cbLunchFS.alpha = 0.5F

                                }


                            }
                        }


                    }

                },
                hours,
                minute,
                false
            )

            tp.setTitle("Select Time")
            tp.show()

        }

        // The end button follows the start button's pattern, writing eLatlong, eAddress and
        // ecTime, but its picker needs a start time first.
        endLocation.setOnClickListener {

            GetCurrentLocation(this@Detail_Task_Pagr, object : GetCurrentLocation.OnCurrentLocationListener {
                override fun OnCurrentLocation(latLng: LatLng?, adress: String?) {
                    if (latLng != null) {
                        eLatlong = latLng
                        ecTime = SimpleDateFormat("hh:mm a").format(Date())
                        eAddress = adress

                    }
                }
            })

            val c = Calendar.getInstance()
            val hours = c[Calendar.HOUR_OF_DAY]
            val minute = c[Calendar.MINUTE]
            val tp = TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { timePicker, pickedHour, pickedMinute ->
                    var Time = "$pickedHour:$pickedMinute"

                    endTime.text = parseDate(Time, "HH:mm", "hh:mm aa", false)

                    if (endTime.text.toString().length > 0) {

                        // Without a start time, the picked end is cleared and a toast asks for the
                        // start first.
                        if (startTime.text.toString().length>0){
                            var sTime = getTime(startTime.text.toString(), "hh:mm aa").toLong()
                            var eTime = getTime(endTime.text.toString(), "hh:mm aa").toLong()


                            // Uses the same order check and total as the start picker, in seconds
                            // from getTime.
                            if (eTime < sTime) {

                                endTime.text = ""
                                wrkHrs.text = ""

                                Toast.makeText(
                                    context,
                                    getString(R.string.selectendtimegrtter),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                var reamin = eTime.minus(sTime)

                                if (reamin >= 1800) {
                                    cbLunchFS.isEnabled = true
                                    cbLunchFS.alpha = 1F
                                    if (lunch_eaten) {
                                        reamin -= 1800
                                    }
                                    var h = reamin / 3600
                                    var m = (reamin % 3600) / 60

                                    wrkHrs.text = "$h hours $m min"
                                    if (m < 10) wrkHrs.text = "$h hours 0$m min"

                                } else {
                                    wrkHrs.text = "0 hours 0 min"
                                    cbLunchFS.isEnabled = false
                                    cbLunchFS.alpha = 0.5F
                                }


                            }
                        }
                        else{
                            endTime.text=""
                            Toast.makeText(context, getString(R.string.selectstarttimefirst), Toast.LENGTH_LONG).show()
                        }


                    }

                },
                hours,
                minute,
                false
            )

            tp.setTitle("Select Time")
            tp.show()


        }
        // All handlers are attached before the dialog shows. The position fields stay on the
        // activity after the dialog closes.
        d.show()

    }


    /**
     * Start and end position state for the open editor. update seeds these fields from the loaded
     * timesheet, the location callbacks replace them on a fix, and the save handler sends them.
     * update reassigns all six each time it fills a dialog.
     */
    var sLatlong :LatLng? =null
    var sAddress :String? =null
    var eLatlong :LatLng? =null
    var eAddress :String? =null
    var scTime :String? =null
    var ecTime :String? =null



    /**
     * Builds the Info and Hours tabs and a new adapter for projectModel. Existing tabs and the old
     * adapter are removed first, so repeated calls from onResume, save and delete do not add
     * duplicate tabs.
     */
    fun setPager(projectModel: ProjectModel?) {

        if (findViewById<TabLayout>(R.id.tabLayout) != null) {

            findViewById<TabLayout>(R.id.tabLayout)!!.removeAllTabs()
            findViewById<ViewPager>(R.id.viewPager)!!.adapter = null

        }

        // Keeps one page on each side alive, so with two pages both stay loaded.
        findViewById<ViewPager>(R.id.viewPager)?.offscreenPageLimit = 1


        findViewById<TabLayout>(R.id.tabLayout)
            ?.addTab(findViewById<TabLayout>(R.id.tabLayout)?.newTab()?.setText("Info")!!)
        findViewById<TabLayout>(R.id.tabLayout)
            ?.addTab(findViewById<TabLayout>(R.id.tabLayout)?.newTab()?.setText("Hours")!!)

        findViewById<TabLayout>(R.id.tabLayout)?.tabGravity = TabLayout.GRAVITY_FILL

        // handling navigating to selected tab with view pager
        val adapter = MyAdapter(
            supportFragmentManager,
            projectModel,
            findViewById<TabLayout>(R.id.tabLayout)?.tabCount!!
        )
        // The tab count, two here, becomes the adapter's page count, so positions 0 and 1 are the
        // only ones it builds.
        findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter
        // The two listeners keep tab and page in step both ways: swiping selects the tab, and
        // tapping a tab moves the pager.
        findViewById<ViewPager>(R.id.viewPager)?.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout))
        )
        findViewById<TabLayout>(R.id.tabLayout)?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                findViewById<ViewPager>(R.id.viewPager)?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

    }

    companion object {

        /**
         * Parses time with inputPattern. When ints is true it returns the day of the week as
         * Calendar's number, 1 for Sunday to 7 for Saturday; otherwise it returns the date
         * formatted with outputPattern. A parse failure is printed and gives empty text.
         */
        fun parseDate(
            time: String,
            inputPattern: String,
            outputPattern: String,
            ints: Boolean
        ): String {
            var str = ""
            var inputFormat = SimpleDateFormat(inputPattern)
            var outputFormat = SimpleDateFormat(outputPattern)
            var date: Date? = null
            try {
                date = inputFormat.parse(time)
                if (ints) {
                    var calendar = Calendar.getInstance()
                    calendar.time = date
                    str = "" + calendar.get(Calendar.DAY_OF_WEEK)
                } else {
                    str = outputFormat.format(date)

                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return str
        }

        /**
         * Parses time with inputPattern and returns seconds since the epoch, as text. A clock-only
         * pattern such as hh:mm aa puts every input on the same reference day, so only differences
         * between results carry meaning. A parse failure gives empty text.
         */
        fun getTime(time: String, inputPattern: String): String {
            var str = ""
            var inputFormat = SimpleDateFormat(inputPattern)
            var date: Date? = null
            try {
                date = inputFormat.parse(time)

                var calendar = Calendar.getInstance()
                calendar.time = date
                str = "" + calendar.timeInMillis / 1000


            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return str
        }

    }


    /**
     * Pager adapter holding the project and the tab count; getCount returns the count passed in by
     * setPager.
     */
    inner class MyAdapter(fm: FragmentManager?, projectModel: ProjectModel?, totalTabs: Int) :
        FragmentPagerAdapter(fm!!) {
        var projectModel: ProjectModel?
        var totalTabs = 0

        init {
            this.totalTabs = totalTabs
            this.projectModel = projectModel
        }

        /**
         * Position 0 builds InfoPager and position 1 builds HoursPager, each given projectModel;
         * any other position throws IllegalStateException.
         */
        override fun getItem(position: Int): Fragment {
            lateinit var fragment: Fragment
            when (position) {
                0 -> {
                    fragment =
                        InfoPager(projectModel)

                }

                1 -> {

                    fragment =
                        HoursPager(projectModel)
                }
                else -> throw IllegalStateException("$position is illegal")
            }
            return fragment
        }

        override fun getCount(): Int {
            return totalTabs
        }
    }


}
