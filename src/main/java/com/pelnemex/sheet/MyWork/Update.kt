/*
 * Lets a user edit or delete one existing timesheet entry, passed in as JSON in the "Data" intent
 * extra. onCreate decodes it into timeSheetModel and restores the leave switches. Setup then binds
 * the buttons and calls setData, which loads the start and end times into the labels and into
 * start and end. Picks from onTimeSet, the sick and holiday modes and the lunch switch all update
 * shared state (start, end, lunchInc, in, out), and calculateWorkTime turns that state into the
 * hours text. Confirm sends the labels, locations and leave type to timesheets/update, and the
 * trash icon posts to timesheets/delete.
 */
package com.pelnemex.sheet.MyWork

import android.Manifest
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.CalenderActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.newModel.LoginModel
import com.pelnemex.sheet.newModel.timesheetmodel.LocationModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimeDetailsModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

import info.hoang8f.android.segmented.SegmentedGroup

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Also acts as the listener for a TimePickerDialog; onTimeSet writes the chosen time into either
 * the start or the end, depending on selectingTime.
 */
class Update : AppCompatActivity(), TimePickerDialog.OnTimeSetListener{
    var context: Context = this
    /**
     * Holds FLAG_START_TIME or FLAG_END_TIME for whichever time onTimeSet last wrote.
     */
    private var flag = 0
    /**
     * True once a start time is known; together with out it decides whether the lunch switch can
     * be turned on and whether hours are drawn.
     */
    private var `in` = false
    private var out = false
    /**
     * Whether calculateWorkTime takes 30 minutes off the span; it follows the lunch switch and is
     * forced off for leave days.
     */
    private var lunchInc = false
    /**
     * Start and end as parsed by AppHelper.getDateObj; calculateWorkTime and
     * isTotalTimeMoreThan30mins read these fields rather than the labels.
     */
    var start: Date? = null
    var end: Date? = null
    /**
     * Address, coordinates and actual time come from the model's start details (the e-prefixed
     * ones from the end details); UpdateTimesheet sends them back unchanged.
     */
    var sAddress: String? = null
    var eAddress: String? = null
    var sLatlong: LatLng? = null
    var eLatlong: LatLng? = null
    var ecTime: String? = null
    var scTime: String? = null
    /**
     * Chooses the branch in onTimeSet; its initial 0 equals FLAG_START_TIME.
     */
    var selectingTime = 0
    /**
     * Re-enables the lunch switch once 30 minutes have passed since a start that has no end yet;
     * mode changes, a new start pick and onPause cancel it.
     */
    private var timer: CountDownTimer? = null
    var isLunchBreakByDefault: Boolean? = null
    /**
     * The raw JSON extra, kept so onActivityResult can restart this screen with the same input.
     */
    var timeSheetJson: String? = null
    var timeSheetModel: TimesheetModel? = null
    var workingHours: Long = 0  // seconds worked, lunch break deducted
    var rawWorkingHours: Long = 0 // seconds worked, lunch break deducted only when included
    /**
     * Start and finish as text in "hh:mm a" form.
     */
    var start_s: String? = null
    var endtime_s: String? = null
    var finish_s: String? = null
    private var currentDate: String? = null
    /**
     * Return codes of isTimeAfter.
     */
    private val AFTER = 1
    private val BEFORE = 2
    private val EQUAL = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        timeSheetJson = intent.getStringExtra("Data")
        // Gson needs the TypeToken to know the target class when it decodes the extra into
        // timeSheetModel.
        val type: Type = object : TypeToken<TimesheetModel>() {}.type
        timeSheetModel = Gson().fromJson<TimesheetModel>(timeSheetJson, type)
        currentDate = timeSheetModel?.date
        val notes = findViewById<TextInputEditText>(R.id.notes)
        if (notes != null) {
            notes.setText(timeSheetModel?.notes)
        }
        findViewById<LinearLayout>(R.id.reduHours).visibility = View.GONE
        findViewById<ImageView>(R.id.weekDel)
            .visibility = View.VISIBLE
        isLunchBreakByDefault = CurrentUser.getIsLunchBreakByDefault(this)
        // The stored latlong is a "lat,lng" string, split at the comma into two doubles; a start
        // detail without a location or latlong throws at the !!.
        if (timeSheetModel?.startTimeDetails != null) {
            sLatlong = LatLng(
                timeSheetModel?.startTimeDetails?.location?.latlong?.split(",")?.get(0)!!.toDouble(),
                timeSheetModel?.startTimeDetails?.location?.latlong?.split(",")?.get(1)!!.toDouble()
            )
            sAddress = timeSheetModel?.startTimeDetails?.location?.address
            // A string template turns a null actualTime into the text "null", and that text is
            // what UpdateTimesheet later sends.
            scTime = "${timeSheetModel?.startTimeDetails?.actualTime}"
        }
        // End details are read the same way as the start, with the same comma-split latlong.
        if (timeSheetModel?.endTimeDetails != null) {
            eAddress = timeSheetModel?.endTimeDetails?.location?.address
            ecTime = "${timeSheetModel?.endTimeDetails?.actualTime}"
            eLatlong = LatLng(
                timeSheetModel?.endTimeDetails?.location?.latlong?.split(",")?.get(0)!!
                    .toDouble(),
                timeSheetModel?.endTimeDetails?.location?.latlong?.split(",")?.get(1)!!
                    .toDouble()
            )
        }

        // start and end are still null here, so this hours text is empty until setData fills it.
        if (isLunchBreakByDefault == true) {
            // With lunch on by default the switch is hidden and lunchInc is forced true, so every
            // hours figure deducts 30 minutes.
            val cbLunchFS = findViewById<Switch>(R.id.cbLunchFS)
            cbLunchFS?.visibility = View.GONE
            lunchInc = true
            val tvHoursFS = findViewById<TextView>(R.id.tvHoursFS_)
            tvHoursFS?.text = calculateWorkTime(start, end)

        } else {
            val cbLunchFS = findViewById<Switch>(R.id.cbLunchFS)
            cbLunchFS?.visibility = View.VISIBLE
        }


        // Posts only the timesheetId with the user's auth token; the loader is shown first, and
        // TimesheetDeleteListener receives the reply.
        findViewById<ImageView>(R.id.weekDel).setOnClickListener {
            val client = RestClient(this)
            Loader.shared?.showCustomDialog(this, "")
            val jsonBody = JSONObject()
            jsonBody.put("timesheetId", timeSheetModel?.timesheetId)
            val headers: HashMap<String, String> = HashMap()
            headers["Content-Type"] = "application/json"
            headers["Authorization"] = "${CurrentUser.getAuthToken(this)}"
            client.post("timesheets/delete",
                headers,
                jsonBody.toString(),
                RestCallback(this, LoginModel::class.java, TimesheetDeleteListener(this)))
        }
        val tvWEnd = findViewById<TextView>(R.id.tvWEnd)
        if (tvWEnd != null)
            // The model date must be in yyyy-MM-dd form; it is shown as the weekday name, two
            // spaces, the day of month and the full month name.
            tvWEnd.text = SimpleDateFormat("EEEE  dd-MMMM",Locale.getDefault()).format(
                SimpleDateFormat("yyyy-MM-dd").parse(timeSheetModel?.date))
        findViewById<ImageView>(R.id.ic_back).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ic_back).setOnClickListener {
            finish()
        }
        // Each tap copies the switch state into lunchInc and redraws the hours, so the 30 minute
        // deduction follows the switch.
        val cblunch = findViewById<Switch>(R.id.cbLunchFS)
        if (cblunch != null)
            cblunch.setOnClickListener {
                val cbLunchFS = findViewById<Switch>(R.id.cbLunchFS)
                if (cbLunchFS?.isChecked == true) {
                    lunchInc = true
                    val tvHoursFS = findViewById<TextView>(R.id.tvHoursFS_)
                    tvHoursFS?.text = calculateWorkTime(start, end)
                } else {
                    lunchInc = false
                    val tvHoursFS = findViewById<TextView>(R.id.tvHoursFS_)
                    tvHoursFS?.text = calculateWorkTime(start, end)
                }
            }

        // Turning sick on shows the leave-type group and enters SickMode; turning it off hides the
        // group and returns to WorkingDayMode, which reloads the times from the model.
        val sickSwitch = findViewById<Switch>(R.id.sick)
        if (sickSwitch != null)
            sickSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    val segmentedGroup2 = findViewById<SegmentedGroup>(R.id.segmented2)
                    segmentedGroup2?.visibility = View.VISIBLE
                    SickMode()
                } else {
                    val segmentedGroup2 = findViewById<SegmentedGroup>(R.id.segmented2)
                    segmentedGroup2?.visibility = View.GONE
                    WorkingDayMode()
                }
            }
        // Restores the saved leave type, matched ignoring case, and rewrites it in its canonical
        // spelling. Checking the switch here also fires the listener above, so SickMode runs from
        // there too before the matching radio button is set.
        if ("Sick".equals(timeSheetModel?.leaveType, true)) {
            val sickSwitch = findViewById<Switch>(R.id.sick)
            sickSwitch?.isChecked = true
            val sickLeave = findViewById<RadioButton>(R.id.sickleave)
            sickLeave?.isChecked = true
            timeSheetModel?.leaveType = "Sick"
            SickMode()
        }
        if ("Annual".equals(timeSheetModel?.leaveType, true)) {
            val sickSwitch = findViewById<Switch>(R.id.sick)
            sickSwitch?.isChecked = true
            val annual = findViewById<RadioButton>(R.id.annual)
            annual?.isChecked = true
            timeSheetModel?.leaveType = "Annual"
            SickMode()
        }
        if ("Without Pay".equals(timeSheetModel?.leaveType, true)) {
            val sickSwitch = findViewById<Switch>(R.id.sick)
            sickSwitch?.isChecked = true
            val withoutPay = findViewById<RadioButton>(R.id.withoutpay)
            withoutPay?.isChecked = true
            timeSheetModel?.leaveType = "Without Pay"
            SickMode()
        }
        // Holiday on stamps leaveType as "Public Holiday" and enters HolidayMode; off returns to
        // WorkingDayMode. In both cases the leave-type group is hidden.
        val holidayswitch = findViewById<Switch>(R.id.holiday)
        if (holidayswitch != null)
            holidayswitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    timeSheetModel?.leaveType = "Public Holiday"
                    HolidayMode()
                } else {
                    WorkingDayMode()
                }
                val segmentedGroup2 = findViewById<SegmentedGroup>(R.id.segmented2)
                segmentedGroup2?.visibility = View.GONE
            }

        if ("Public Holiday".equals(timeSheetModel?.leaveType, true)) {
            val holidayswitch = findViewById<Switch>(R.id.holiday)
            holidayswitch?.isChecked = true
            timeSheetModel?.leaveType = "Public Holiday"
            HolidayMode()
        }
        // Setup must run after the model is decoded, because it ends with setData, which reads
        // timeSheetModel.
        Setup()
    }

    /**
     * Reverses HolidayMode and SickMode. It re-enables the time controls and both leave switches,
     * and enables lunch only when the current start-to-end span is at least 30 minutes. setData
     * then refills the labels from timeSheetModel, whose time details the leave modes do not
     * clear.
     */
    fun WorkingDayMode() {
        findViewById<ImageButton>(R.id.btSignIn)?.isEnabled = true
        findViewById<ImageButton>(R.id.btSignOff)?.isEnabled = true
        findViewById<TextView>(R.id.tvTimeSignedIn)?.isEnabled = true
        findViewById<TextView>(R.id.tvTimeSignedOff)?.isEnabled = true

        val segmentedGroup2 = findViewById<SegmentedGroup>(R.id.segmented2)
        segmentedGroup2?.visibility = View.GONE

        findViewById<Switch>(R.id.sick)!!.isEnabled = true
        if (isTotalTimeMoreThan30mins()) {
            findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
            findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
        } else {
            findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = false
            findViewById<Switch>(R.id.cbLunchFS)?.alpha = 0.5f
        }
        findViewById<Switch>(R.id.holiday)!!.isEnabled = true

        setData()

    }

    /**
     * Blanks the labels and hours, unchecks and greys the lunch switch, and clears in and out so
     * no hours count; sick is unchecked and locked so the two kinds of leave cannot both be on.
     */
    fun HolidayMode() {
        findViewById<ImageButton>(R.id.btSignIn)?.isEnabled = false
        findViewById<ImageButton>(R.id.btSignOff)?.isEnabled = false
        findViewById<TextView>(R.id.tvTimeSignedIn)?.isEnabled = false
        findViewById<TextView>(R.id.tvTimeSignedOff)?.isEnabled = false
        `in` = false
        out = false

        findViewById<TextView>(R.id.tvTimeSignedIn)?.text = ""
        findViewById<TextView>(R.id.tvTimeSignedOff)?.text = ""
        findViewById<TextView>(R.id.tvHoursFS_)?.text = ""
        findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = false
        findViewById<Switch>(R.id.cbLunchFS)?.alpha = 0.5f
        findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false

        findViewById<Switch>(R.id.sick)?.isChecked = false
        findViewById<Switch>(R.id.sick)?.isEnabled = false

        // When the holiday switch is already on this changes nothing, so its listener does not
        // fire again.
        findViewById<Switch>(R.id.holiday)!!.isChecked = true

        // Cancelling here stops the timer from re-enabling the lunch switch on a holiday.
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * Locks the time controls as HolidayMode does, but for leave: holiday is disabled, the
     * leave-type group is shown, and sick leave is preselected. The model's leave type then
     * overrides the preselection when it is Annual or Without Pay.
     */
    fun SickMode() {
        findViewById<ImageButton>(R.id.btSignIn)?.isEnabled = false
        findViewById<ImageButton>(R.id.btSignOff)?.isEnabled = false
        findViewById<TextView>(R.id.tvTimeSignedIn)?.isEnabled = false
        findViewById<TextView>(R.id.tvTimeSignedOff)?.isEnabled = false
        `in` = false
        out = false

        findViewById<TextView>(R.id.tvTimeSignedIn)?.text = ""
        findViewById<TextView>(R.id.tvTimeSignedOff)?.text = ""
        findViewById<TextView>(R.id.tvHoursFS_)?.text = ""
        findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = false
        findViewById<Switch>(R.id.cbLunchFS)?.alpha = 0.5f
        findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false

        findViewById<Switch>(R.id.holiday)!!.isEnabled = false

        val segmentedGroup2 = findViewById<SegmentedGroup>(R.id.segmented2)
        segmentedGroup2?.visibility = View.VISIBLE
        val sickLeave = findViewById<RadioButton>(R.id.sickleave)
        sickLeave?.isChecked = true

        if (timeSheetModel != null) {
            if ("Sick".equals(timeSheetModel?.leaveType, true)) {
                val sickLeave = findViewById<RadioButton>(R.id.sickleave)
                sickLeave?.isChecked = true
            }
            if ("Annual".equals(timeSheetModel?.leaveType, true)) {
                val annual = findViewById<RadioButton>(R.id.annual)
                annual?.isChecked = true
            }
            if ("Without Pay".equals(timeSheetModel?.leaveType, true)) {
                val withoutPay = findViewById<RadioButton>(R.id.withoutpay)
                withoutPay?.isChecked = true
            }
        }
        // As in HolidayMode, a pending lunch timer is dropped.
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * timeSheetModel must be non-null, because the end-time check uses !!. in and out are only
     * ever set true here, from start and end.
     */
    private fun setData() {
        if (timeSheetModel?.startTimeDetails != null) {
            start_s = timeSheetModel!!.startTimeDetails?.startTime
            start = timeSheetModel?.startTimeDetails?.startTime?.let { AppHelper.getDateObj(it) }
            val tvTimeSignedIn = findViewById<TextView>(R.id.tvTimeSignedIn)
            if (tvTimeSignedIn != null) tvTimeSignedIn.text =
                timeSheetModel!!.startTimeDetails?.startTime
        } else {
            // Without details the labels show the placeholders "Start" and "End", which the
            // sign-off and confirm checks test for.
            val tvTimeSignedIn = findViewById<TextView>(R.id.tvTimeSignedIn)
            tvTimeSignedIn?.text = "Start"
        }
        // The end is loaded like the start, but through timeSheetModel!!, so a null model throws
        // here.
        if (timeSheetModel!!.endTimeDetails != null) {
            finish_s = timeSheetModel!!.endTimeDetails?.endTime
            end = timeSheetModel!!.endTimeDetails?.endTime?.let { AppHelper.getDateObj(it) }
            val tvTimeSignedOff = findViewById<TextView>(R.id.tvTimeSignedOff)
            if (tvTimeSignedOff != null) tvTimeSignedOff.text =
                timeSheetModel!!.endTimeDetails?.endTime
        } else {
            val tvTimeSignedOff = findViewById<TextView>(R.id.tvTimeSignedOff)
            tvTimeSignedOff?.text = "End"
        }
        if (start != null) {
            `in` = true
        }
        if (end != null) {
            out = true
        }
        // With lunch on by default the confirm sends lunch as taken, so the hours deduct it too.
        if (timeSheetModel?.isLunchBreak == true || isLunchBreakByDefault == true) {
            findViewById<Switch>(R.id.cbLunchFS)?.isChecked = true
            lunchInc = true
        } else {
            findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false
            lunchInc = false
        }
        // With both times known, the lunch switch is enabled and the hours are drawn.
        if (`in` && out) {
            findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
            findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
            val tvHoursFS = findViewById<TextView>(R.id.tvHoursFS_)
            tvHoursFS?.text = calculateWorkTime(start, end)
        } else if (`in`) {

            // With only a start, lunch becomes available at once if 30 minutes have passed since
            // it. Otherwise a timer runs for the milliseconds TimeDifference reports, and that
            // text must parse, because a null result throws at the !!.
            if (visibleLunchBreak(timeSheetModel?.startTimeDetails?.startTime)) {
                findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
                findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
            } else {
                startTimer(TimeDifference(timeSheetModel?.startTimeDetails?.startTime)!!
                    .toLong())

            }

        }
    }

    /**
     * Counts down time milliseconds in one-second ticks that do nothing; onFinish enables the
     * lunch switch. The object is kept in timer so other methods can cancel it.
     */
    private fun startTimer(time: Long) {
        timer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
                findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
            }
        }
        (timer as CountDownTimer).start()
    }

    /**
     * True when now is at least 30 minutes after startTime; the clock is formatted as "hh:mm a"
     * and both strings go through AppHelper.getDateObj. Example: start 09:00 AM and now 09:30 AM
     * give 1800000 ms, above 1799999, so true; at 09:29 AM the result is false. startTime must not
     * be null.
     */
    private fun visibleLunchBreak(startTime: String?): Boolean {
        var enable = false
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        val startDate = AppHelper.getDateObj(startTime!!)
        val currentTime = simpleDateFormat.format(Date())
        val nowDate = AppHelper.getDateObj(currentTime)
        if (startDate != null && nowDate != null) {
            val difference = nowDate.time - startDate.time
            if (difference > ((1800 * 1000) - 1)) {
                enable = true
            }
        }
        return enable
    }

    // Milliseconds, as text, left until 30 minutes past the start time within the current hour
    fun TimeDifference(startTime: String?): String? {
        // Both strings are parsed with the same "hh:mm a" pattern, so they share a base day and
        // the difference is time of day only, in whole minutes.
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        var millisLeft: String? = null
        try {
            val startMillis = simpleDateFormat.parse(startTime)
                .time
            val nowMillis = simpleDateFormat.parse(simpleDateFormat.format(Date()))
                .time
            val dif = nowMillis - startMillis
            val dayPart = dif % 86400000
            // Example: start 09:10 AM and now 09:25 AM give dif 900000 ms, which is 15 minutes
            // within the hour, so min = 30 - 15 = 15 and the result is "900" + "000" = "900000",
            // fifteen minutes.
            val min = 30 - (dayPart % 3600000).toInt() / 60000
            millisLeft = "${min * 60}" + "000"
        } catch (E: Exception) {
            // Any parse failure yields null, which the !! at each call site turns into an
            // exception.
            millisLeft = null
        }
        return millisLeft
    }

    /**
     * Binds every control on the screen and then loads the data; onRequestPermissionsResult calls
     * it again after a grant, which binds the same listeners again.
     */
    fun Setup() {
        // The start button and the start label both fetch the current location only after the
        // permission and location-service checks pass; SetupStartListener receives the result.
        val ibSignIn = findViewById<ImageButton>(R.id.btSignIn)
        ibSignIn?.setOnClickListener {
            if (request_permission()) {
                if (checkMapServices()) {
                    GetCurrentLocation(this, SetupStartListener(this))
                }
            }
        }
        val ibSignOut = findViewById<ImageButton>(R.id.btSignOff)
        // Capturing an end needs a real start first: the start label must be non-empty and must
        // not be the "Start" placeholder, compared ignoring case.
        ibSignOut?.setOnClickListener {
            if (findViewById<TextView>(R.id.tvTimeSignedIn) != null
                && "${findViewById<TextView>(R.id.tvTimeSignedIn)?.text}"
                    .isNotEmpty()
                && !"${findViewById<TextView>(R.id.tvTimeSignedIn)?.text}".equals("start",
                    true)
            ) {
                if (request_permission()) {
                    if (checkMapServices()) {
                        GetCurrentLocation(this, SetupEndListener(this))
                    }
                }
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        }
        val tvTimeSignIn = findViewById<TextView>(R.id.tvTimeSignedIn)
        tvTimeSignIn?.setOnClickListener {
            if (request_permission()) {
                if (checkMapServices()) {
                    GetCurrentLocation(this, SetupStartListener(this))
                }
            }
        }
        val tvTimeSignedOff = findViewById<TextView>(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.setOnClickListener {
            if (findViewById<TextView>(R.id.tvTimeSignedIn) != null
                && "${findViewById<TextView>(R.id.tvTimeSignedIn)?.text}"
                    .isNotEmpty()
                && !"${findViewById<TextView>(R.id.tvTimeSignedIn)?.text}".equals("start",
                    true)
            ) {
                if (request_permission()) {
                    if (checkMapServices()) {
                        GetCurrentLocation(this, SetupEndListener(this))
                    }
                }
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        }
        // Confirm resolves the leave type from the switches, holiday before sick, then the lunch
        // flag, then the time details, and only then sends.
        val bConfirm = findViewById<Button>(R.id.btConfirm)
        bConfirm?.setOnClickListener {
            // A missing model is replaced by a blank TimesheetModel so the fields below can be
            // set.
            if (timeSheetModel == null) timeSheetModel = TimesheetModel()
            var leavetypeBoolean: Boolean? = null
            // For a holiday the stored leaveType, set by the holiday listener or the restore in
            // onCreate, is kept as is.
            if (findViewById<Switch>(R.id.holiday)?.isChecked == true) {
                leavetypeBoolean = "Public Holiday".equals(timeSheetModel?.leaveType, true)
            } else if (findViewById<Switch>(R.id.sick)?.isChecked == true) {
                // The radio buttons are tried in the order sick, annual, without pay; when none is
                // checked the type falls back to "None".
                leavetypeBoolean = findViewById<RadioButton>(R.id.sickleave)?.isChecked == true
                if (leavetypeBoolean == true) {
                    timeSheetModel?.leaveType = "Sick"
                } else {
                    leavetypeBoolean =
                        findViewById<RadioButton>(R.id.annual)?.isChecked == true
                    if (leavetypeBoolean == true) {
                        timeSheetModel?.leaveType = "Annual"
                    } else {
                        leavetypeBoolean =
                            findViewById<RadioButton>(R.id.withoutpay)?.isChecked == true
                        if (leavetypeBoolean == true) {
                            timeSheetModel?.leaveType = "Without Pay"
                        } else {
                            leavetypeBoolean = false
                            timeSheetModel?.leaveType = "None"
                        }
                    }
                }
                // A leave day counts no hours and no lunch deduction.
                rawWorkingHours = 0
                lunchInc = false
            } else {
                timeSheetModel?.leaveType = "None"
            }
            // Lunch on by default always reports a lunch break; otherwise the switch state is
            // sent, which is null when the switch is absent.
            if (isLunchBreakByDefault == true) {
                timeSheetModel?.isLunchBreak = true
            } else {
                timeSheetModel?.isLunchBreak =
                    findViewById<Switch>(R.id.cbLunchFS)?.isChecked
            }
            // Leave days replace both time details with blank ones. A working day needs an end
            // label that is neither empty nor the "End" placeholder; otherwise a toast shows and
            // the click returns without sending.
            if (findViewById<Switch>(R.id.holiday)!!.isChecked
                || findViewById<Switch>(R.id.sick)?.isChecked == true
            ) {
                timeSheetModel?.endTimeDetails =
                    TimeDetailsModel(LocationModel("", ""),
                        "",
                        "",
                        "")
                timeSheetModel?.startTimeDetails =
                    TimeDetailsModel(LocationModel("", ""),
                        "",
                        "",
                        "")
                lunchInc = false
            } else if ("${findViewById<TextView>(R.id.tvTimeSignedOff)?.text}"
                    .isNullOrEmpty() || "${findViewById<TextView>(R.id.tvTimeSignedOff)?.text}".equals(
                    "end",
                    true)
            ) {
                ToastMessage.showMessage(context, "Please select End time.")
                return@setOnClickListener
            }

            // The screen stays open until the reply. On success the callback reports it, opens the
            // calendar and closes; on an error the edits stay on screen.
            UpdateTimesheet(timeSheetModel)
        }
        // Loads the model into the labels once all the listeners are bound.
        setData()
    }

    /**
     * Builds the update body from the labels, the actual times and the stored locations; a null
     * location becomes the text "null,null" through the string template.
     */
    private fun UpdateTimesheet(timesheetModel: TimesheetModel?) {
        val client = RestClient(this)
        // Show a progress loader while the request runs
        Loader.shared?.showCustomDialog(this, "")
        val params = JSONObject()
        val startLocation = JSONObject()
        startLocation.put("latlong", "${sLatlong?.latitude},${sLatlong?.longitude}")
        startLocation.put("address", sAddress)
        val startObj = JSONObject()
        startObj.put("startTime",
            "${
                findViewById<TextView>(R.id.tvTimeSignedIn)
                    ?.text
            }")
        startObj.put("actualTime", "${scTime}")
        startObj.put("location", startLocation)
        val endLocation = JSONObject()
        endLocation.put("latlong", "${eLatlong?.latitude},${eLatlong?.longitude}")
        endLocation.put("address", eAddress)
        val endObj = JSONObject()
        endObj.put("endTime",
            "${
                findViewById<TextView>(R.id.tvTimeSignedOff)
                    ?.text
            }")
        endObj.put("actualTime", "${ecTime}")
        endObj.put("location", endLocation)
        params.put("timesheetId", timesheetModel?.timesheetId)
        params.put("date", timesheetModel?.date)
        // Time details are sent only for a working day (leave type "None"), and the end only when
        // its label is not exactly "End"; this check is case-sensitive.
        if ("None".equals(timesheetModel?.leaveType, true)) {
            params.put("startTimeDetails", startObj)
            if ("${findViewById<TextView>(R.id.tvTimeSignedOff)?.text}" != "End") {
                params.put("endTimeDetails", endObj)
            }
        }
        params.put("isLunchBreak", timesheetModel?.isLunchBreak)
        params.put("leaveType", timeSheetModel?.leaveType)
        params.put("notes", "${findViewById<TextInputEditText>(R.id.notes)?.text}")
        // isBillable is always sent as true.
        params.put("isBillable", true)
        val headers: HashMap<String, String> = HashMap()
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = "${CurrentUser.getAuthToken(this)}"
        client.post("timesheets/update",
            headers,
            params.toString(),
            RestCallback(this,
                TimesheetModel::class.java,
                object : OnResponseListener<TimesheetModel> {
                    override fun onSuccess(body: TimesheetModel) // Handle success response
                    {
                        Loader.shared?.cancelCustomDialog()
                        // A locally stored timesheet with the same id as the one just updated is
                        // removed from local storage.
                        if (AppHelper.getTimeSheetData(this@Update) != null &&
                            AppHelper.getTimeSheetData(this@Update)?.timesheetId != null &&
                            AppHelper.getTimeSheetData(this@Update)?.timesheetId?.length!! > 0) {
                            if (AppHelper.getTimeSheetData(this@Update)?.timesheetId ==
                                timeSheetModel?.timesheetId
                            ) {
                                AppHelper.removeTimeSheetData(this@Update)
                            }
                        }
                        ToastMessage.showMessage(this@Update, "submitted")
                        startActivity(Intent(this@Update, CalenderActivity::class.java))
                        finish()
                    }
                    override fun onError(
                        throwable: Throwable,
                        errorCode: Int,
                    ) // Handle error response
                    {
                        // A 401 opens the login screen without finishing this one, so this screen
                        // stays underneath.
                        if (errorCode == 401) {
                            startActivity(Intent(this@Update, LoginActivity::class.java))
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                }))
    }

    /**
     * Back closes the screen at once, without saving.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    //    LOCATION ===============================================================================
    private fun request_permission(): Boolean {
        // From API 23 on, all four storage and location permissions must already be granted. If
        // any is missing they are requested under PERMISSIONS_REQUEST and false stops the caller,
        // so the user taps again after onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            checkMapServices()
            return true
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION),
                PERMISSIONS_REQUEST)
            return false
        }
        // Below API 23 permissions are granted at install, so this path reports true after the
        // service check.
        checkMapServices()
        return true
    }

    /**
     * True only when Play Services is available and both location providers are on; when the
     * services are fine but a provider is off, it offers to open the location settings.
     */
    private fun checkMapServices(): Boolean {
        if (isServicesOK()) {
            if (isMapsEnabled()) {
                return true
            } else
                buildAlertMessageNoGps()
        }
        return false
    }

    /**
     * Back and outside taps cannot dismiss this dialog, and it has only a "Yes" button, which
     * opens the system location settings; the result comes back through onActivityResult.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("This application requires GPS to work properly, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, which ->
                val enableGpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(enableGpsIntent, StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS)
            }
        builder.create().show()
    }

    fun isMapsEnabled(): Boolean {
        val manager = getSystemService(
            Context.LOCATION_SERVICE) as LocationManager
        // Both the GPS and the network provider must be enabled; either one alone returns false.
        val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return if (gps && network) {
            true
        } else {
            false
        }
    }

    fun isServicesOK(): Boolean {
        Log.d(TAG, "isServicesOK: checking google services version")

        // SUCCESS returns true. A user-resolvable error shows Play Services' own error dialog and
        // anything else shows a toast; both return false, so the current capture stops.
        val available: Int =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this@Update)
        if (available == ConnectionResult.SUCCESS) {
            //everything is fine and the user can make map requests
            Log.d(TAG, "isServicesOK: Google Play Services is working")
            return true
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            //an error occured but we can resolve it
            Log.d(TAG, "isServicesOK: an error occured but we can fix it")
            val dialog: Dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this@Update, available, StopWatch.ERROR_DIALOG_REQUEST)
            dialog.show()
        } else {
            Toast.makeText(this@Update, "You can't make map requests", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                // The grants are checked again with checkSelfPermission rather than read from
                // grantResults. When all four hold, Setup binds the controls again and reloads the
                // times; a denial only shows a toast.
                if ((ContextCompat.checkSelfPermission(this@Update,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
                        this@Update,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
                        this@Update,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
                        this@Update,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    checkMapServices()
                    Setup()
                } else {
                    ToastMessage.showMessage(this@Update,
                        "Permission denied. please enable permission..")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: called.")
        when (requestCode) {
            // Coming back from the location settings restarts this screen from timeSheetJson, the
            // extra given at creation, and finishes this instance.
            StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS -> {
                startActivity(Intent(this, Update::class.java).putExtra("Data", timeSheetJson))
                finish()
            }
        }
    }

    /**
     * Converts the 24-hour picker value to 12-hour text in "%02d:%02d %s" form. Examples: 0:15
     * becomes "12:15 AM", 12:00 becomes "12:00 PM", 17:05 becomes "05:05 PM" and 9:30 becomes
     * "09:30 AM".
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        var hour = hourOfDay
        val am_pm: String
        when {
            hour == 0 -> {
                hour += 12
                am_pm = "AM"
            }
            hour > 12 -> {
                hour -= 12
                am_pm = "PM"
            }
            hour == 12 -> am_pm = "PM"
            else -> am_pm = "AM"
        }

        if (selectingTime == FLAG_START_TIME) {
            val simpleDateFormat = SimpleDateFormat("hh:mm a")

            try {
                if (out) {
                    start_s = String.format(Locale.getDefault(),
                        "%02d:%02d %s",
                        hour,
                        minute,
                        am_pm)
                }
                start_s = String.format(Locale.getDefault(),
                    "%02d:%02d %s",
                    hour,
                    minute,
                    am_pm)
                findViewById<TextView>(R.id.tvTimeSignedIn)?.text = start_s

                flag = FLAG_START_TIME
                // The picked start is parsed into start, and any pending lunch timer is cancelled
                // because the 30 minutes now count from the new start.
                start = AppHelper.getDateObj(start_s!!)
                if (timer != null) {
                    timer?.cancel()
                    timer = null
                }
                if (timeSheetModel != null) {
                    // The model's start details are rebuilt with blank location fields around the
                    // shown start text, so a later setData shows the picked time.
                    timeSheetModel?.startTimeDetails =
                        TimeDetailsModel(LocationModel("", ""),
                            "",
                            "",
                            findViewById<TextView>(R.id.tvTimeSignedIn).text.toString())
                    // With an end already set, the hours are recomputed; a span under 30 minutes
                    // first turns off the deduction and unchecks the switch.
                    if (out) {
                        if (isTotalTimeMoreThan30mins()) {
                            findViewById<TextView>(R.id.tvHoursFS_)!!.text =
                                calculateWorkTime(start, end)
                        } else {
                            lunchInc = false
                            timeSheetModel?.isLunchBreak = true
                            findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false
                            findViewById<TextView>(R.id.tvHoursFS_)!!.text =
                                calculateWorkTime(start, end)
                        }
                    } else {
                        // With no end yet, lunch is blocked and a timer runs until 30 minutes past
                        // the start, or lunch is enabled at once if that point has passed.
                        if (!visibleLunchBreak(timeSheetModel?.startTimeDetails?.startTime)) {
                            findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false
                            findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = false
                            findViewById<Switch>(R.id.cbLunchFS)?.alpha = 0.5f
                            startTimer(TimeDifference(timeSheetModel?.startTimeDetails?.startTime)!!
                                .toLong())
                            timeSheetModel?.isLunchBreak = true
                        } else {
                            findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
                            findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
                        }
                    }
                }
                `in` = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (selectingTime == FLAG_END_TIME) {
            val simpleDateFormat = SimpleDateFormat("hh:mm a")

            try {
                if (`in`) {
                    finish_s = String.format(Locale.getDefault(),
                        "%02d:%02d %s",
                        hour,
                        minute,
                        am_pm)
                }
                finish_s = String.format(Locale.getDefault(),
                    "%02d:%02d %s",
                    hour,
                    minute,
                    am_pm)
                findViewById<TextView>(R.id.tvTimeSignedOff)?.text = finish_s
                flag = FLAG_END_TIME
                // The end is parsed and also stored in the model's end details, as the start is
                // above.
                end = AppHelper.getDateObj(finish_s!!)
                // As with the start, the picked end is kept in the model that setData reloads.
                timeSheetModel?.endTimeDetails = TimeDetailsModel(LocationModel("", ""), "", finish_s, "")
                // At 30 minutes or more, lunch on by default forces the deduction; under 30
                // minutes the deduction and the switch are cleared before the hours are drawn.
                if (isTotalTimeMoreThan30mins()) {
                    if (isLunchBreakByDefault == true) {
                        lunchInc = true
                        findViewById<TextView>(R.id.tvHoursFS_)?.text = calculateWorkTime(start, end)
                    } else {
                        findViewById<TextView>(R.id.tvHoursFS_)?.text = calculateWorkTime(start, end)
                    }
                } else {
                    lunchInc = false
                    findViewById<Switch>(R.id.cbLunchFS)?.isChecked = false
                    findViewById<TextView>(R.id.tvHoursFS_)?.text = calculateWorkTime(start, end)
                }
                out = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Whatever was picked, the lunch switch is usable only when both times exist and span at
        // least 30 minutes.
        if (`in` && out) {
            if (isTotalTimeMoreThan30mins()) {
                findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = true
                findViewById<Switch>(R.id.cbLunchFS)?.alpha = 1f
            } else {
                findViewById<Switch>(R.id.cbLunchFS)?.isEnabled = false
                findViewById<Switch>(R.id.cbLunchFS)?.alpha = 0.5f
            }
        }
    }

    /**
     * Compares endTime against startTime with Date.after and Date.before and returns AFTER, BEFORE
     * or EQUAL.
     */
    fun isTimeAfter(startTime: Date?, endTime: Date): Int {
        if (endTime.after(startTime))
            return AFTER
        else if (endTime.before(startTime))
            return BEFORE
        else
            return EQUAL
    }

    /**
     * Returns "H hours M min" for the span from start to end, or "" when either is null or holds epoch
     * zero. It also updates rawWorkingHours and, when lunch is included, workingHours. Example:
     * 09:00 AM to 05:30 PM is 30600 s; with lunch it drops 30 minutes, giving "8 hours 0 min" and
     * 28800 s.
     */
    fun calculateWorkTime(start: Date?, end: Date?): String {
        var workingHoursStr = ""
        val simpleDateFormat = SimpleDateFormat("hh:mm a")

        if (start != null && end != null && end.time != 0L && start.time != 0L) {
            var diff = end.time - start.time
            // An end earlier than the start is treated as falling on the next day: 10:00 PM to
            // 06:00 AM gives -8 hours, and adding 24 hours gives 8 hours.
            if (end.time < start.time) {
                diff += 24L * 60L * 60L * 1000L
            }
            rawWorkingHours = diff / 1000
            if (lunchInc) {
                diff -= 30 * 60 * 1000
                workingHours = diff / 1000
                rawWorkingHours = workingHours
            }
            // Hours and leftover minutes are truncated, not rounded: 27900000 ms gives 7 hours,
            // and 465 % 60 = 45 min.
            val hours = (diff / (60 * 60 * 1000)).toInt()
            val minutes = ((diff / (60 * 1000)) % 60).toInt()
            workingHoursStr = "$hours hours $minutes min"

        }
        return workingHoursStr
    }

    /**
     * Uses the same next-day wrap as calculateWorkTime; true from exactly 30 minutes, and false
     * when either time is missing. Example: 09:00 AM to 09:29 AM is false, while 11:50 PM to 12:20
     * AM wraps to 30 minutes and is true.
     */
    fun isTotalTimeMoreThan30mins(): Boolean {
        var enable = false
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        if (start != null && end != null) {
            var differencein24Hours: Long = end!!.time - start!!.time
            if (end!!.time < start!!.time) {
                differencein24Hours += 24L * 60L * 60L * 1000L
            }
            if (differencein24Hours > ((1800 * 1000) - 1)) {
                enable = true
            }
        }
        return enable
    }

    /**
     * The timer is cancelled on pause but its reference is kept; onDestroy clears it.
     */
    override fun onPause() {
        super.onPause()
        if (timer != null) {
            timer!!.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer = null
    }

    /**
     * selectingTime is compared against FLAG_START_TIME and FLAG_END_TIME, and flag stores them;
     * PERMISSIONS_REQUEST links request_permission to onRequestPermissionsResult.
     */
    companion object {
        val TAG = "Update"
        private val PERMISSIONS_REQUEST = 5
        val FLAG_START_TIME = 0
        val FLAG_END_TIME = 1
    }
}
