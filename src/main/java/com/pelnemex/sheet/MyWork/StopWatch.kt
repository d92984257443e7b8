/*
 * Records one work session for a project: the user picks a start and an end time, and the activity
 * computes the worked span, optionally minus a 30-minute lunch, and sends a timesheet to the
 * server. Tapping play or stop first asks GetCurrentLocation for a position, stores the
 * coordinates, address and actual clock time, sets selectingTime and opens a TimePickerFragment.
 * Its answer arrives in onTimeSet, which checks the pick against the other time, stores start/end
 * and refreshes the hours text and lunch switch. Confirm saves a LocalTimesheetModel through
 * Controller, then addToServerSTART posts to timesheets/create until one create succeeds and to
 * timesheets/update after that. onStart and onResume check Play Services, GPS and location
 * permission, in that order.
 */
package com.pelnemex.sheet.MyWork

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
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
import com.pelnemex.sheet.newModel.client.ProjectModel
import com.pelnemex.sheet.newModel.timesheetmodel.GetTimesheetObject
import com.pelnemex.sheet.newModel.timesheetmodel.LocalTimeDetailsModel
import com.pelnemex.sheet.newModel.timesheetmodel.LocalTimesheetModel
import com.pelnemex.sheet.newModel.timesheetmodel.LocationModel
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class StopWatch : AppCompatActivity(),TimePickerDialog.OnTimeSetListener {
    /**
     * Filled only on confirm, by parsing back the JSON that Controller returns after the model was
     * stored.
     */
    var savedTimesheet: LocalTimesheetModel? = null
    /**
     * Project id as text, taken from the projectData extra in onCreate and sent as projectId on
     * create; a null projectModel gives the text "null".
     */
    var pId: String? = null
    var myDate: String? = null
    /**
     * Set once in onCreate as yyyy-MM-dd and sent as the date of a create request; update requests
     * use getCurrentDate() instead.
     */
    var todayDate: String? = null
    /**
     * Last accepted start and end as "hh:mm AM/PM" text; they seed the picker when it is reopened
     * and are the values a new pick is compared against.
     */
    var start_s: String? = null
    var finish_s: String? = null
    /**
     * Become true once a start (isIn) or an end (isOut) has been accepted and are not reset in
     * this class; they decide whether a pick is checked against the other time and whether the
     * hours are shown.
     */
    private var isIn =  false
    private var isOut =  false
    /**
     * When true, calculateWorkTime takes 30 minutes off the span.
     */
    private var lunch_eaten =   false
    /**
     * Read from Controller in onCreate; true hides the lunch switch and always reports a lunch
     * break to the server.
     */
    private var isLunchBreakByDefault: Boolean?      = null
    /**
     * Built from start_s and finish_s through AppHelper.getDateObj; calculateWorkTime and
     * isTotalTimeMoreThan30mins work on these.
     */
    var start :Date? = null
    var end   :Date? = null
    /**
     * Both hold seconds, not hours: calculateWorkTime stores the span divided by 1000, after the
     * lunch deduction when one applies.
     */
    var  workingHours  =    0L
    var  rawWorkingHours  =    0L
    /**
     * Last accepted selection, FLAG_START_TIME or FLAG_END_TIME; -1 until a pick is accepted.
     */
    private var   flag  = -1

    //calculate total time of entries
    fun calculateWorkTime():String
    {
        // The placeholder is returned only when both dates are null; every caller in this class
        // first checks that both are set, or that start and end have both been accepted.
        if(start==null && end==null)
        {
            return "0 hours 0 min"
        }
        //get difference of two dates
        var difference = end!!.time - start!!.time
        // An end earlier than the start is read as crossing midnight, so a day is added: 10:00 PM
        // to 02:00 AM gives -20 h + 24 h = 4 h.
        if (end!!.time < start!!.time)
        {
            difference += 86400000
        }

        // Stored in seconds, so 8 h 30 min gives 30600.
        workingHours    =     difference/1000
        rawWorkingHours                =     workingHours
        if( lunch_eaten )
        {

            // With lunch, 8 h 30 min becomes 8 h 0 min and workingHours becomes 28800.
            difference -= 30*60*1000
            workingHours    =     difference/1000
            rawWorkingHours                =     workingHours
        }

        // Whole hours by integer division, then the minutes left over modulo 60: 27,000,000 ms
        // gives 7 hours and 450 % 60 = 30 min, so "7 hours 30 min".
        var hoursText = (difference / (1000 * 60 * 60)).toInt().toString() + " hours"


        var minutesText = " " + ((difference / (1000 * 60)).toInt() % 60).toString() + " min"

        return  "${hoursText}${minutesText}"


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_watch)


        // Read before the switch is set up, because it decides whether the switch is shown at all.
        isLunchBreakByDefault       = Controller.CurrentUser.getIsLunchBreakByDefault(this)
        val stringExtra = intent.getStringExtra("projectData")
        val type = object : TypeToken<ProjectModel>() {}.type
        // The projectData extra is the JSON of a ProjectModel; its id and name fill pId and the
        // title.
        projectModel = Gson().fromJson(stringExtra, type)

        pId             = projectModel?.id.toString()
        findViewById<TextView>(R.id.tvTitle).setText(projectModel?.name.toString())

        // Created here because onCreate runs before onStart, and onStart may already call
        // getCurrentLocation, which uses this client.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        findViewById<ImageView>(R.id.ic_back)?.setOnClickListener { finish() }

        val calendar = Calendar.getInstance()
        // Formatted with the device's default locale at the moment the activity is created.
        todayDate = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)

 // In a new instance start and end are still null here, so only the hiding of the switch and the
 // lunch flag take effect; the hours refresh runs when both times exist.
 if (isLunchBreakByDefault==true)
     {
         findViewById<Switch>(R.id.swLunchBreak).visibility   =    View.GONE
         lunch_eaten     =    true
         if(start!=null && end!=null) {
             findViewById<TextView>(R.id.tvHours)?.setText(calculateWorkTime())
         }

      }
     else{
         findViewById<Switch>(R.id.swLunchBreak).visibility   =    View.VISIBLE
     }


        // Each click copies the switch's checked state into lunch_eaten; the hours text is
        // recomputed only when both dates are set.
        findViewById<Switch>(R.id.swLunchBreak)?.setOnClickListener {


            if(findViewById<Switch>(R.id.swLunchBreak)?.isChecked == true)
            {
                lunch_eaten     =    true
                if(start!=null && end!=null) {
                    findViewById<TextView>(R.id.tvHours)?.setText(calculateWorkTime())
                }
            }
            else
            {
                lunch_eaten     =    false
                if(start!=null && end!=null) {
                    findViewById<TextView>(R.id.tvHours)?.setText(calculateWorkTime())
                }
            }
        }
        // A sign-in label that still reads "Start" is taken to mean no start time has been
        // accepted, and nothing is saved or sent.
        findViewById<Button>(R.id.btConfirm)?.setOnClickListener {


            val startTimeStr = findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString()
            if (startTimeStr == "Start") {

                Toast.makeText(this, "Please Select Start Time ", Toast.LENGTH_LONG).show()

            } else {

                // Local copy of the entry; the server payload is built separately from the same
                // views in addToServerSTART and addTimesheet.
                val model = LocalTimesheetModel()
                if (isLunchBreakByDefault == true)
                    model.isLunchBreak = true
                else
                    model.isLunchBreak = findViewById<Switch>(R.id.cbLunchFS)?.isChecked

                model.date = StopWatch.getCurrentDate()
                // Each LocalTimeDetailsModel takes the location as "lat,long" text plus address,
                // the actual clock time captured on the button tap, and the end and start label
                // texts in that order.
                model.endTimeDetails = LocalTimeDetailsModel(
                    LocationModel("${eLatlong?.latitude},${eLatlong?.longitude}", eAddress),
                    ecTime,
                    findViewById<TextView>(R.id.tvTimeSignedOff).text.toString(), findViewById<TextView>(R.id.tvTimeSignedIn).text.toString()
                )
                model.notes = findViewById<TextInputEditText>(R.id.tiNotes)?.text.toString()
                model.employeeId = Controller.CurrentUser.getEmployeeId(this)
                model.isBillable = true
                model.startTimeDetails = LocalTimeDetailsModel(
                    LocationModel("${sLatlong?.latitude},${sLatlong?.longitude}", sAddress),
                    scTime,
                    findViewById<TextView>(R.id.tvTimeSignedOff).text.toString(), findViewById<TextView>(R.id.tvTimeSignedIn).text.toString()
                )
                if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End")
                    model.endTimeDetails = LocalTimeDetailsModel(
                        LocationModel("${eLatlong?.latitude},${eLatlong?.longitude}", eAddress),
                        ecTime,
                        findViewById<TextView>(R.id.tvTimeSignedOff).text.toString(), findViewById<TextView>(R.id.tvTimeSignedIn).text.toString()
                    )

                // The model is saved through Controller and read back, so savedTimesheet holds
                // what was stored.
                Controller.CurrentUser.setProjectData(this, model)
                projectDataString = Controller.CurrentUser.getProjectData(this)
                val type = object : TypeToken<LocalTimesheetModel>() {}.type
                savedTimesheet = Gson().fromJson(projectDataString, type)
                // Whether this creates a new timesheet or updates the earlier one depends on
                // callUpdate, which a successful create switches on.
                addToServerSTART()


            }
        }

        // The time picker opens only after a location with non-null coordinates arrives; without
        // one the tap has no visible effect. scTime is the real clock time of the tap, while the
        // picked time goes to start_s.
        findViewById<ImageButton>(R.id.btnPlay)?.setOnClickListener {

            GetCurrentLocation(this, object : GetCurrentLocation.OnCurrentLocationListener {
                override fun OnCurrentLocation(latlong: LatLng?, address: String?) {
                    if (latlong != null) {
                        sLatlong = latlong

                        scTime = SimpleDateFormat("hh:mm a").format(Date());
                        sAddress = address
                        selectingTime = FLAG_START_TIME;
                        // Reopening the picker starts from the previously accepted start; the
                        // first time it starts from the current clock time.
                        val fragment =
                            if (start_s != null && start_s!!.length != 0) {
                                TimePickerFragment(start_s!!)
                            } else {
                                TimePickerFragment(scTime.toString())
                            }
                        fragment.show(supportFragmentManager, "time picker")
                    }
                }
            })


        }
        // Same flow as play, but it records the end location, address and clock time and marks the
        // pick as the end time.
        findViewById<ImageButton>(R.id.btnStop)?.setOnClickListener {


            GetCurrentLocation(this, object : GetCurrentLocation.OnCurrentLocationListener {
                override fun OnCurrentLocation(latlong: LatLng?, adrs: String?) {
                    if (latlong != null) {
                        eLatlong = latlong
                        ecTime = SimpleDateFormat("hh:mm a").format(Date());
                        eAddress = adrs
                        selectingTime = FLAG_END_TIME;
                        val fragment =
                            if (finish_s != null && finish_s!!.length != 0) {
                                TimePickerFragment(finish_s!!)
                            } else {
                                TimePickerFragment(ecTime.toString())
                            }
                        fragment.show(supportFragmentManager, "time picker")

                    }
                }
            })


        }
    }

    /**
     * Chooses between create and update. Before a create has succeeded callUpdate[0] is false and
     * addTimesheet runs; afterwards an update is posted for time_entry_id, which proceeds whenever
     * that id is not the text "null".
     */
    private fun addToServerSTART() {

        if (callUpdate[0] ) {

            // In this branch the end label reads "End", so the check further down leaves
            // endTimeDetails out of the payload.
            if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() == "End") {
                if (time_entry_id != "null") {
                    val mRequest = RestClient(this)
                    Loader.shared?.showCustomDialog(this, "")


                    val startLocation = JSONObject()
                    startLocation.put("latlong", "${sLatlong?.latitude},${sLatlong?.longitude}")
                    startLocation.put("address", sAddress)

                    val startTimeDetails = JSONObject()
                    startTimeDetails.put("startTime", findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString())
                    startTimeDetails.put("actualTime", scTime)
                    startTimeDetails.put("location", startLocation)


                    val endLocation = JSONObject()
                    endLocation.put("latlong", "${eLatlong?.latitude},${eLatlong?.longitude}")
                    endLocation.put("address", eAddress)
                    val endTimeDetails = JSONObject()
                    endTimeDetails.put("endTime", findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString())
                    endTimeDetails.put("actualTime", ecTime)
                    endTimeDetails.put("location", endLocation)
                    val paramObject = JSONObject()
                    paramObject.put("timesheetId", time_entry_id)
                    paramObject.put("date", getCurrentDate())
                    paramObject.put("startTimeDetails", startTimeDetails)
                    if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End") {
                        paramObject.put("endTimeDetails", endTimeDetails)
                    }
                    paramObject.put("notes", findViewById<TextInputEditText>(R.id.tiNotes).text.toString())
                    paramObject.put("isBillable", true)
                    if (isLunchBreakByDefault == true) {
                        paramObject.put("isLunchBreak", true)
                    } else {
                        paramObject.put("isLunchBreak", findViewById<Switch>(R.id.swLunchBreak)?.isChecked)
                    }

                    Log.e("JSONObject", "paramObject====>$paramObject")
                    val headerRequest = HashMap<String, String>()
                    headerRequest["Content-Type"] = "application/json"
                    headerRequest["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()
                    // On 401 the login screen is opened; on every error the loader is closed and
                    // the activity stays. Success closes the activity only when the response has a
                    // timesheet; otherwise only the loader is closed.
                    mRequest.post("timesheets/update", headerRequest, paramObject.toString(), RestCallback(this, GetTimesheetObject::class.java, object : OnResponseListener<GetTimesheetObject> {
                        override fun onError(throwable: Throwable, errorCode: Int) {
                            if (errorCode == 401) {
                                this@StopWatch.startActivity(Intent(this@StopWatch, LoginActivity::class.java))
                            }
                            Loader.shared?.cancelCustomDialog()
                        }

                        override fun onSuccess(body: GetTimesheetObject) {
                            Loader.shared?.cancelCustomDialog()
                            if (body.timesheet != null) {
                                Toast.makeText(this@StopWatch, "Successfully updated", Toast.LENGTH_LONG).show()
                                finish()
                            }
                        }

                    }))
                }
            } else if (time_entry_id != "null") {
                // An end time has been picked here, so the payload includes endTimeDetails.
                val mRequest = RestClient(this)
                Loader.shared?.showCustomDialog(this, "")
                val startLocation = JSONObject()
                startLocation.put("latlong", "${sLatlong?.latitude},${sLatlong?.longitude}")
                startLocation.put("address", sAddress)

                val startTimeDetails = JSONObject()
                startTimeDetails.put("startTime", findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString())
                startTimeDetails.put("actualTime", scTime)
                startTimeDetails.put("location", startLocation)
                val endLocation = JSONObject()
                endLocation.put("latlong", "${eLatlong?.latitude},${eLatlong?.longitude}")
                endLocation.put("address", eAddress)

                val endTimeDetails = JSONObject()
                endTimeDetails.put("endTime", findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString())
                endTimeDetails.put("actualTime", ecTime)
                endTimeDetails.put("location", endLocation)
                val paramObject = JSONObject()
                paramObject.put("timesheetId", time_entry_id)
                paramObject.put("date", getCurrentDate())
                paramObject.put("startTimeDetails", startTimeDetails)
                if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End") {
                    paramObject.put("endTimeDetails", endTimeDetails)
                }
                paramObject.put("notes", findViewById<TextInputEditText>(R.id.tiNotes).text.toString())
                paramObject.put("isBillable", true)
                if (isLunchBreakByDefault == true) {
                    paramObject.put("isLunchBreak", true)
                } else {
                    paramObject.put("isLunchBreak", findViewById<Switch>(R.id.swLunchBreak)?.isChecked)
                }

                Log.e("JSONObject", "paramObject====>$paramObject")
                val headerRequest = HashMap<String, String>()
                headerRequest["Content-Type"] = "application/json"
                headerRequest["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()
                mRequest.post("timesheets/update", headerRequest, paramObject.toString(), RestCallback(this, GetTimesheetObject::class.java, object : OnResponseListener<GetTimesheetObject> {
                    override fun onError(throwable: Throwable, errorCode: Int) {
                        if (errorCode == 401) {
                            this@StopWatch.startActivity(Intent(this@StopWatch, LoginActivity::class.java))
                        }
                        Loader.shared?.cancelCustomDialog()
                    }

                    override fun onSuccess(body: GetTimesheetObject) {
                        Loader.shared?.cancelCustomDialog()
                        if (body.timesheet != null) {
                            Toast.makeText(this@StopWatch, "Successfully updated", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }

                }))
            }
        } else {

            // With only a start picked, addTimesheet(false) keeps the activity open so an end can
            // be added and sent as an update; with an end picked, the activity closes after the
            // create.
            if (findViewById<TextView>(R.id.tvTimeSignedOff).text.toString().equals("End", ignoreCase = true)) {
                addTimesheet(false)
            } else {
                addTimesheet(true)
            }

        }
    }

    /**
     * Posts a new timesheet with the project, employee and employer ids, todayDate, start details,
     * notes, billable flag and lunch flag; end details are added only when an end time has been
     * picked.
     */
    private fun addTimesheet(isFinish: Boolean) {


        val mRequest = RestClient(this)
        Loader.shared?.showCustomDialog(this, "")


        val startLocation = JSONObject()
        startLocation.put("latlong", "${sLatlong?.latitude},${sLatlong?.longitude}")
        startLocation.put("address", sAddress)
        Log.e("JSONObject", "startLocation====>$startLocation")

        val startTimeDetails = JSONObject()
        startTimeDetails.put("startTime", findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString())
        startTimeDetails.put("actualTime", scTime)
        startTimeDetails.put("location", startLocation)
        Log.e("JSONObject", "startTime====>$startTimeDetails")

        val endLocation = JSONObject()
        endLocation.put("latlong", "${eLatlong?.latitude},${eLatlong?.longitude}")
        endLocation.put("address", eAddress)
        Log.e("JSONObject", "endLocation====>$endLocation")
        val endTimeDetails = JSONObject()
        endTimeDetails.put("endTime", findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString())
        endTimeDetails.put("actualTime", ecTime)
        endTimeDetails.put("location", endLocation)
        Log.e("JSONObject", "endTime====>$endTimeDetails")
        val paramObject = JSONObject()
        paramObject.put("projectId", pId)
        paramObject.put("employeeId", Controller.CurrentUser.getEmployeeId(this))
        paramObject.put("employerId", Controller.CurrentUser.getEmployerId(this))
        paramObject.put("date", todayDate)
        paramObject.put("startTimeDetails", startTimeDetails)
        if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End") {
            paramObject.put("endTimeDetails", endTimeDetails)
        }
        paramObject.put("notes", findViewById<TextInputEditText>(R.id.tiNotes)?.text.toString())
        paramObject.put("isBillable", true)
        if (isLunchBreakByDefault == true) {
            paramObject.put("isLunchBreak", true)
        } else {
            paramObject.put("isLunchBreak", findViewById<Switch>(R.id.swLunchBreak)?.isChecked)
        }

        Log.e("JSONObject", "paramObject====>$paramObject")
        val headerRequest = HashMap<String, String>()
        headerRequest["Content-Type"] = "application/json"
        headerRequest["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()

        // The response is parsed as a LocalTimesheetModel, whose message and timesheetId decide
        // what happens next.
        mRequest.post("timesheets/create", headerRequest, paramObject.toString(), RestCallback(this, LocalTimesheetModel::class.java, object : OnResponseListener<LocalTimesheetModel> {
            override fun onError(throwable: Throwable, errorCode: Int) {
                if (errorCode == 401) {
                    this@StopWatch.startActivity(Intent(this@StopWatch, LoginActivity::class.java))
                }
                Loader.shared?.cancelCustomDialog()
            }

            override fun onSuccess(body: LocalTimesheetModel) {
                Loader.shared?.cancelCustomDialog()
                // Only the message timesheet_created, in any letter case, counts as success. Any
                // other message closes the loader and changes no flags, so the next confirm
                // creates again.
                if (body.message.equals("timesheet_created", ignoreCase = true)) {
                        Toast.makeText(this@StopWatch, "Timesheet created Successfully", Toast.LENGTH_SHORT).show()

                        // The id is kept as text, and switching callUpdate on makes every later
                        // confirm send an update for this id.
                        time_entry_id =  body.timesheetId.toString()

                    if (isFinish) {
                        finish()
                    }
                        callNew [0]= false
                        callUpdate[0] = true
                }
            }

        }))
    }




    /**
     * Runs on every start, so even after a refused permission the next start asks again. GPS is
     * checked only when Play Services pass.
     */
    override fun onStart() {
        super.onStart()
        if (checkMapServices()) {
            if (mLocationPermissionGranted) {
                getCurrentLocation()
            } else {
                getLocationPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
        // Once the user has denied the permission, resuming (as after the permission prompt
        // itself) does not ask again; the next start does.
        if (checkMapServices()) {
            if (mLocationPermissionGranted) {
                getCurrentLocation()
            } else if (!mLocationPermissionDenied) {
                getLocationPermission()
            }
        }
    }

    /**
     * GPS is checked only after Play Services pass; whichever check fails shows its own dialog or
     * toast and the result is false.
     */
    private fun checkMapServices(): Boolean {
        return if (isServicesOK()) {
            isGPSEnabled()
        } else false
    }

    /**
     * The dialog cannot be dismissed with back and has only a Yes button. Yes opens the system
     * location settings, and the return is handled in onActivityResult under
     * PERMISSIONS_REQUEST_ENABLE_GPS.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("This application requires GPS to work properly, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialogInterface, i ->
                val enableGpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(enableGpsIntent, PERMISSIONS_REQUEST_ENABLE_GPS)
            }
        builder.create().show()
    }

    /**
     * Reports whether the GPS provider is on; when it is off it also shows the enable-GPS dialog,
     * so each onStart or onResume with GPS off can show one.
     */
    fun isGPSEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (providerEnabled) {
            return true
        } else {
            buildAlertMessageNoGps()
        }
        return false
    }

    /**
     * Granted is set when a check or the permission result confirms access. Denied is set only on
     * refusal and never cleared here; it stops onResume from asking again.
     */
    private var mLocationPermissionGranted = false
    private var mLocationPermissionDenied = false

    /**
     * With the permission already held, the last location is fetched at once; otherwise the system
     * prompt is shown and its answer arrives in onRequestPermissionsResult.
     */
    private fun getLocationPermission() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true
            getCurrentLocation()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
        }
    }

    /**
     * SUCCESS returns true. A user-resolvable error shows the Play Services error dialog, and any
     * other error shows a toast; both return false.
     */
    fun isServicesOK(): Boolean {
        Log.d(TAG, "isServicesOK: checking google services version")
        val available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (available == ConnectionResult.SUCCESS) {
            Log.d(TAG, "isServicesOK: Google Play Services is working")
            return true
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            Log.d(TAG, "isServicesOK: an error came but we can fix it")
            val dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, available, ERROR_DIALOG_REQUEST)
            dialog.show()
        } else {
            Toast.makeText(this, "You can't make map requests", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    private var fusedLocationProviderClient: FusedLocationProviderClient? = null

    /**
     * The grant flag is cleared first, so a result for any other request code leaves it false. An
     * empty grantResults, as when the prompt is cancelled, sets neither flag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        mLocationPermissionGranted = false
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mLocationPermissionGranted = true
                        getCurrentLocation()
                    } else {
                        mLocationPermissionDenied = true
                    }
                }
            }
        }
    }

    /**
     * resultCode is not examined. Returning from the GPS settings with the permission held
     * restarts this activity with the same projectData extra and finishes this one, so every
     * picked time is dropped; without the permission, it is requested.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: called.")
        when (requestCode) {
            PERMISSIONS_REQUEST_ENABLE_GPS -> {
                if (mLocationPermissionGranted) {
                    startActivity(Intent(this, StopWatch::class.java).putExtra("projectData", getIntent().getStringExtra("projectData")))
                    finish()
                } else {
                    getLocationPermission()
                }
            }
        }
    }

    var mCurrentLocation: Location? = null
    /**
     * Takes the fused client's last known location; a null location leaves mCurrentLocation as it
     * was, and a failed lookup shows its message in a toast.
     */
    private fun getCurrentLocation() {
        fusedLocationProviderClient?.lastLocation?.addOnSuccessListener { location ->
            if (location != null) {
                mCurrentLocation = location
            }
        }?.addOnFailureListener { e -> Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Server id of the timesheet made by the last successful create; empty until then and sent as
     * timesheetId on updates.
     */
    var time_entry_id = ""
    var projectModel: ProjectModel? = null
    var projectDataString: String? = null
    /**
     * Captured when play is tapped and sent as the start location and actualTime; the end fields
     * below are captured the same way on stop.
     */
    var sAddress: String? = null
    var sLatlong: LatLng? = null
    var scTime: String? = null

    var eAddress: String? = null
    var eLatlong: LatLng? = null
    var ecTime: String? = null

    /**
     * Set before each picker opens so onTimeSet knows whether the pick is a start or an end; the
     * default 0 equals FLAG_START_TIME.
     */
    var selectingTime = 0
    /**
     * Converts the 24-hour pick to 12-hour text: 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM
     * and 9 stays 9 AM. So 13:05 becomes "01:05 PM".
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {


        var hour = hourOfDay
        var am_pm = ""
        // AM_PM decider logic
        when {
            hour == 0 -> {
                hour += 12
                am_pm = "AM"
            }
            hour == 12 -> am_pm = "PM"
            hour > 12 -> {
                hour -= 12
                am_pm = "PM"
            }
            else -> am_pm = "AM"
        }

        if (selectingTime == FLAG_START_TIME) {


            // The picked text carries an English AM/PM, so it is parsed as English whatever the
            // device's language.
            val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
            try {
                // -1 means no comparison was made; the pick is accepted when it stays -1 or comes
                // back AFTER.
                var timeBefore = -1

                // The new start is checked against the end only once an end time has been
                // accepted. A rejected start is not kept.
                if (isOut) {
                    val picked_s =  java.lang.String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, am_pm)


                    // isTimeAfter gets (start, end) and returns AFTER only when the end is later.
                    // With an end of 05:00 PM, a new start of 06:00 PM gives BEFORE and is
                    // refused, as is 05:00 PM itself, which gives EQUAL.
                    val startDate = sdf.parse(picked_s)
                    val endDate = sdf.parse(finish_s)
                    timeBefore = isTimeAfter(startDate, endDate)
                    if (timeBefore == BEFORE) {

                        Toast.makeText(this, "EndTime is greater then StartTime.", Toast.LENGTH_SHORT).show()
                    } else if (timeBefore == EQUAL) {
                        Toast.makeText(this, "EndTime and StartTime are equals.", Toast.LENGTH_SHORT).show()
                    }
                }



                if (timeBefore == -1 || timeBefore == AFTER) {

                    start_s =  java.lang.String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, am_pm)
                    findViewById<TextView>(R.id.tvTimeSignedIn)!!.setText(start_s)
                    flag = FLAG_START_TIME
                    //Calculate Work Time
                    start        = AppHelper.getDateObj(start_s!!)
                    // Any countdown from startTimer is stopped once a new start is accepted.
                    if(timer!=null) {
                        timer!!.cancel()
                        timer       =   null
                    }

                    // setChecked does not run the switch's click listener, so lunch_eaten is
                    // cleared directly; a span of 30 minutes or less never keeps a lunch
                    // deduction.
                    if(isOut && !isTotalTimeMoreThan30mins())
                    {
                        lunch_eaten = false
                        findViewById<Switch>(R.id.swLunchBreak)?.setChecked(false)
                    }
                    if(isOut) {
                        findViewById<TextView>(R.id.tvHours)!!.setText(calculateWorkTime())
                    }
                    isIn            =       true

                }
            } catch (e: Exception) {
                // A time that fails to parse ends the branch before anything is accepted, and the
                // pick is dropped without a message.
                e.printStackTrace()
            }

        } else if (selectingTime == FLAG_END_TIME) {


            val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
            try {
                var timeBefore = -1

                // A rejected end is not kept.
                if (isIn) {
                    // The end is compared with the accepted start and must be strictly later.
                    val picked_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, am_pm)


                    val startDate = sdf.parse(start_s)
                    val endDate = sdf.parse(picked_s)

                    timeBefore = isTimeAfter(startDate, endDate)
                    if (timeBefore == BEFORE) {

                        Toast.makeText(this, "EndTime is greater then StartTime.", Toast.LENGTH_SHORT).show()
                    } else if (timeBefore == EQUAL) {
                        Toast.makeText(this, "EndTime and StartTime are equals.", Toast.LENGTH_SHORT).show()
                    }
                }

                if (timeBefore == -1 || timeBefore == AFTER) {
                    finish_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, am_pm)
                    findViewById<TextView>(R.id.tvTimeSignedOff)?.setText(finish_s)
                    if (timer != null) {
                        timer!!.cancel()
                        timer = null
                    }

                    flag = FLAG_END_TIME
                    //Calculate Work Time
                    end = AppHelper.getDateObj(finish_s!!)

                    // Both branches recompute the hours; the short one first clears lunch. Start
                    // 09:00 AM and end 09:20 AM is 20 minutes, not over 30, so the result is "0
                    // hours 20 min" with the switch off.
                    if(isIn) {
                        //check time difference is more than 30 mins or not
                        if (isTotalTimeMoreThan30mins()) {
                            findViewById<TextView>(R.id.tvHours)!!.setText(calculateWorkTime())
                        } else {
                            lunch_eaten = false
                            findViewById<Switch>(R.id.swLunchBreak)?.setChecked(false)
                            findViewById<TextView>(R.id.tvHours)!!.setText(calculateWorkTime())
                        }
                    }
                    isOut            =       true


                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }

        //Enable the lunch break switch only when both times are set and more than 30 mins apart
        if( isIn && isOut )
        {

            // The limit is more than 1,799,999 ms, so exactly 30 minutes already enables the
            // switch, and 29 minutes dims it to half opacity.
            if (isTotalTimeMoreThan30mins()) {
                findViewById<Switch>(R.id.swLunchBreak)?.setEnabled(true)
                findViewById<Switch>(R.id.swLunchBreak)?.setAlpha(1f)
            } else {
                findViewById<Switch>(R.id.swLunchBreak)?.setEnabled(false)
                findViewById<Switch>(R.id.swLunchBreak)?.setAlpha(0.5f)
            }
        }


    }

    /**
     * Single-element arrays act as mutable flags; callUpdate[0] stays false until a create
     * succeeds.
     */
    val  callNew=  booleanArrayOf(true)
    val  callUpdate=  booleanArrayOf(false)
    /**
     * Parses startTime and the current clock time in "hh:mm a" form, so both fall on the same base
     * day. Only the minute remainder enters the result: (30 - minutes) * 60 followed by "000".
     * Start 09:00 AM and now 09:12 AM gives 18 * 60 = 1080, so "1080000". A parse failure returns
     * null.
     */
    fun TimeDifference(startTime:String):String?{

        var result = ""
        try {
            val format = SimpleDateFormat("hh:mm a")
            val startDate = format.parse(startTime)
            val nowDate = format.parse(format.format(Date()))
            val differnce = nowDate.time - startDate.time
            val days = (differnce / (1000 * 60 * 60 * 24)).toInt()
            val hours = ((differnce - 1000 * 60 * 60 * 24 * days) / (1000 * 60 * 60)).toInt()
            val min = (differnce - 1000 * 60 * 60 * 24 * days - 1000 * 60 * 60 * hours).toInt() / (1000 * 60)
            result = "" + (30 - min) * 60 + "000"

        } catch (e: Exception) {
            return null
        }

        return  result

    }
    /**
     * Result codes of isTimeAfter; onTimeSet uses -1 for the case where no comparison was made.
     */
    private val AFTER = 1
    private val EQUAL = 0
    private val BEFORE = 2

    /**
     * Compares endTime against startTime: later is AFTER, earlier is BEFORE, and the same instant
     * is EQUAL.
     */
    fun isTimeAfter(startTime : Date?, endTime : Date) : Int{
        return if (endTime.after(startTime)) {
            AFTER
        } else if (endTime.before(startTime)) {
            BEFORE
        } else
            EQUAL
    }
    /**
     * True when more than 1,799,999 ms separate startTime from the current clock time, both built
     * through AppHelper.getDateObj; false when either cannot be built.
     */
    private fun visibleLunchBreak(startTime : String): Boolean {
        val sdf = SimpleDateFormat("hh:mm a")
        val startDate = AppHelper.getDateObj(startTime)
        val nowDate = AppHelper.getDateObj(sdf.format(Date()))

        return if (startDate == null || nowDate == null) {
            false
        } else nowDate.time - startDate.time > 1799999
    }

    //start timer for lunch break check box show
    private  fun    startTimer(timeInMillies:Long)
    {
        // Ticks every second without doing anything; when it runs out it enables the lunch switch
        // at full opacity, unless onTimeSet has cancelled it first.
        timer = object : CountDownTimer(timeInMillies, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                findViewById<Switch>(R.id.swLunchBreak)?.setEnabled(true)
                findViewById<Switch>(R.id.swLunchBreak)?.setAlpha(1f)
            }
        }
        timer?.start()

    }
    private var timer: CountDownTimer? = null
    //checking if total time more than 30mins or not

    fun isTotalTimeMoreThan30mins() : Boolean{
        val sdf = SimpleDateFormat("hh:mm a")

        if( start != null && end != null){
            val diffMs : Long = end!!.time - start!!.time

            return  diffMs > 1799999
        }
        return false
    }
    /**
     * The request codes tell apart the GPS-settings return, the permission answer and the Play
     * Services dialog; the two FLAG values are what selectingTime and flag hold.
     */
    companion object {
        private const val TAG = "Stop Watch"
        const val FLAG_START_TIME = 0
        const val FLAG_END_TIME = 1

        const val PERMISSIONS_REQUEST_ENABLE_GPS = 111
        const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 222
        const val ERROR_DIALOG_REQUEST = 333
        /**
         * Formatted when called, as yyyy-MM-dd in the device's default locale.
         */
        fun getCurrentDate(): String {
            val dt: java.util.Date = Date()
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return sdf.format(dt)
        }

        /**
         * Parses time with inputPattern and returns whole epoch seconds as text; a ParseException
         * gives an empty string.
         */
        fun getTime(time: String, inputPattern: String): String {


            var finalTime = ""
            val formatterSource = SimpleDateFormat(inputPattern)
            try {
                val date = formatterSource.parse(time)
                val cal = Calendar.getInstance()
                cal.time = date
                finalTime = "${cal.timeInMillis / 1000}"

            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return finalTime
        }
    }
}
