/*
 * Lets an employee record one day's timesheet: a start and an end time, each reached through a
 * location lookup, an optional 30-minute lunch deduction, a leave type and notes, which are then
 * created or updated on the server. onResume loads the locally stored timesheet through setData,
 * which restores the labels, the Date fields start and end, and the `in`, out and flag state.
 * onTimeSet then changes that state as times are picked, and setTimeSheetData turns it into a JSON
 * body for "timesheets/create" or "timesheets/update". The flag field records which time was set
 * last and decides the request and what follows success: after a saved start the timesheet stays
 * stored, while after a saved end it is cleared and the screen restarts with a success popup.
 * Leave switches go through HolidayMode, SickMode and WorkingDayMode, and a CountDownTimer enables
 * the lunch switch once 30 minutes have passed since the start.
 */
package com.pelnemex.sheet.MyWork

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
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
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.Classes.AppHelper.getDateObj
import com.pelnemex.sheet.Classes.AppHelper.getTimeSheetData
import com.pelnemex.sheet.Classes.AppHelper.removeTimeSheetData
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.DefaultAlertPopUp
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.OkButtonPopUpInterface
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.CalenderActivity
import com.pelnemex.sheet.employee.activity.ClickableSpanSignIn
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employee.activity.ProfileActivity
import com.pelnemex.sheet.newModel.timesheetmodel.LocationModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimeDetailsModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

import info.hoang8f.android.segmented.SegmentedGroup

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.joda.time.DateTime
import org.json.JSONObject

class AddTimeSheetDate : AppCompatActivity(), TimePickerDialog.OnTimeSetListener {

    var calendar: Calendar = Calendar.getInstance()
    /**
     * onTimeSet compares this with HomeActivity.FLAG_START_TIME and FLAG_END_TIME to decide
     * whether a picked time is the start or the end.
     */
    var selectingTime = 0;
    /**
     * The day this screen edits, read from the "DATE_" extra; Setup formats it for the header and
     * the create request sends its LocalDate.
     */
    var dateStr: DateTime? = null
    /**
     * Result codes of isTimeAfter: equal instants, end after start, end before start.
     */
    private val EQUAL = 0;
    private val AFTER = 1;
    private val BEFORE = 2;

    /**
     * Which time was set last: -1 for none, FLAG_START_TIME or FLAG_END_TIME. setData and
     * onTimeSet write it, and setTimeSheetData uses it to choose the checks, the request and what
     * happens after success.
     */
    private var flag = -1;

    /**
     * `in` and out say whether a start and an end time are known; the hours and lunch logic acts
     * on the pair of them.
     */
    private var `in` = false;
    private var out = false

    /**
     * Parsed forms of start_s and finish_s made by getDateObj, which calculateWorkTime and
     * isTotalTimeMoreThan30mins compare.
     */
    var start: Date? = null
    var end: Date? = null
    /**
     * Times picked in this screen as "hh:mm AM" or "hh:mm PM" text, the way onTimeSet builds them;
     * setData reloads stored values only while these are empty, so a pick survives a resume.
     */
    var start_s: String? = null
    var finish_s: String? = null
    /**
     * Sent as the actualTime of the start and end details in setTimeSheetData.
     */
    var scTime: String? = null
    var ecTime: String? = null
    /**
     * Address paired with sLatlong in the start location; onTimeSet and the start-only save send a
     * missing one as an empty string.
     */
    var sAddress: String? = null
    /**
     * When true, calculateWorkTime takes 30 minutes off the worked time.
     */
    private var lunch_eaten = false
    /** Set once the user turns leave off; setData then no longer reapplies a stored leave type. */
    private var leaveTurnedOff = false
    protected var hours: TextView? = null
    /**
     * Pending countdown that enables the lunch switch once 30 minutes have passed since the start;
     * picking a time or entering a leave mode cancels it, and onPause stops it.
     */
    private var timer: CountDownTimer? = null

    /**
     * Worked seconds after any lunch deduction, written by calculateWorkTime; both fields hold the
     * same value after each call.
     */
    var rawWorkingHours: Long = 0
    var workingHours: Long = 0

    companion object {
        /**
         * Values stored in flag and compared in setData and setTimeSheetData.
         */
        val FLAG_START_TIME = 0
        val FLAG_END_TIME = 1
        /**
         * Request code for the storage and location permission request, matched in
         * onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST = 5
    }

    /**
     * Sign-in and sign-off positions, sent as "lat,lng" text in the start and end details.
     */
    var sLatlong: LatLng? = null
    var eLatlong: LatLng? = null
    var eAddress: String? = null
    /**
     * Locally stored timesheet for the day, loaded by setData and edited before a create or
     * update; it stays null while nothing is stored.
     */
    var timesheetModel: TimesheetModel? = null
    /**
     * Same object as this, kept for the REST client and the pop-ups that need a Context.
     */
    var context: Context = this
    /**
     * Setting read at start-up: when true the lunch switch is hidden and every save sends
     * isLunchBreak as true.
     */
    var isLunchBreakByDefault: Boolean? = null
    /**
     * Sets up the screen for the day in "DATE_" and wires its controls; setData runs later from
     * onResume, once permissions and location checks pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // A missing extra leaves dateStr null, because the cast is to a nullable DateTime.
        dateStr = intent.getSerializableExtra("DATE_") as DateTime?
        isLunchBreakByDefault = CurrentUser.getIsLunchBreakByDefault(this)

        // The back icon is made visible here and just finishes the screen.
        findViewById<ImageView>(R.id.ic_back).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ic_back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.linear_).visibility = View.GONE

        // With lunch by default the switch is hidden and the deduction always applies; start and
        // end are still null at this point, so no hours are shown yet.
        if (isLunchBreakByDefault == true) {
            val lunch: Switch? = findViewById(R.id.cbLunchFS)
            lunch?.visibility = View.GONE
            lunch_eaten = true
            if (start != null && end != null) {
                val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                tvHoursFS?.text = calculateWorkTime()
            }
        } else {
            val lunch: Switch? = findViewById(R.id.cbLunchFS)
            lunch?.visibility = View.VISIBLE
        }


        // The switch starts disabled at half opacity and is enabled only once a start has run for
        // 30 minutes, or once both times span at least 30 minutes.
        val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
        cbLunchFS?.isEnabled = false
        cbLunchFS?.alpha = 0.5f
        val lunch: Switch? = findViewById(R.id.cbLunchFS)
        // This is a click listener, not a checked-change one, so only the user's taps recompute
        // the hours; the isChecked assignments made in code fire nothing here.
        lunch?.setOnClickListener {

            val lunch: Switch? = findViewById(R.id.cbLunchFS)
            if (lunch?.isChecked == true) {
                lunch_eaten = true
                if (start != null && end != null) {
                    val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                    tvHoursFS?.text = calculateWorkTime()
                }
            } else {
                lunch_eaten = false
                if (start != null && end != null) {
                    val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                    tvHoursFS?.text = calculateWorkTime()
                }
            }
        }
        // Setup binds the click and switch listeners before the success popup can be shown, so the
        // popup's calendar click reaches a listener.
        Setup()
        if (intent != null) {
            // Set when a save clears the stored timesheet and restarts this activity with the same
            // intent; OK on the popup re-enables Confirm and clicks the calendar icon, which opens
            // CalenderActivity.
            if (intent.getBooleanExtra("ShowDialog", false)) {
                DefaultAlertPopUp.OkButtonAlertPopUp(
                    context,
                    "Success!",
                    "Today's TimeSheet had been successfully submitted",
                    "Ok",
                    true,
                    object : OkButtonPopUpInterface {
                        override fun onClickOkButton() {
                            val btConfirm: Button? = findViewById(R.id.btConfirm)
                            btConfirm?.isEnabled = true
                            val ivCalender: ImageView? = findViewById(R.id.ivCalender)
                            ivCalender?.performClick()
                        }
                    })
            }
        }
    }

    /**
     * Reloads stored data on every resume, but only when all permissions are granted and both
     * location providers are on; otherwise the permission request or the GPS prompt appears and
     * the screen keeps its current state.
     */
    override fun onResume() {
        super.onResume()
        if (request_permission()) {
            if (checkMapServices()) {
                setData()
            }
        }
    }

    /**
     * Rebuilds the screen from the stored timesheet, or from this session's picked times when
     * nothing is stored. A stored Sick, Annual or Without Pay type enters SickMode and a Public
     * Holiday enters HolidayMode, unless leaveTurnedOff is set. Otherwise the stored times fill
     * start, end, `in`, out and flag, and the lunch switch is enabled at once or later by a timer.
     */
    private fun setData() {
        timesheetModel = getTimeSheetData(this)
        if (timesheetModel != null) {
            if (!leaveTurnedOff && (timesheetModel?.leaveType.equals("Sick", true) || timesheetModel?.leaveType.equals(
                    "Public Holiday",
                    true
                ) || timesheetModel?.leaveType.equals(
                    "Annual",
                    true
                ) || timesheetModel?.leaveType.equals("Without Pay", true))
            ) {
                // Sick, Annual and Without Pay share SickMode, which then selects the matching
                // radio button; as a result, each resume on such a day shows the call-your-manager
                // dialog again.
                if (timesheetModel?.leaveType.equals("Sick", true) || timesheetModel?.leaveType.equals(
                        "Annual",
                        true
                    ) || timesheetModel?.leaveType.equals("Without Pay", true)
                ) {
                    SickMode()
                    val sick: Switch? = findViewById(R.id.sick)
                    sick?.isChecked = true
                }

                if (timesheetModel?.leaveType.equals("Public Holiday", true)) {
                    HolidayMode()
                    val holiday: Switch? = findViewById(R.id.holiday)
                    holiday?.isChecked = true
                }
                val notes: TextInputEditText? = findViewById(R.id.notes)
                notes?.setText(timesheetModel?.notes)
            } else {

                // A leave day stores an empty start; it neither blanks a start picked here nor
                // times the lunch switch.
                if (!timesheetModel?.startTimeDetails?.startTime.isNullOrEmpty()) {
                    val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
                    tvTimeSignedIn?.text = timesheetModel?.startTimeDetails?.startTime.toString()
                }
                // A stored end of "0" means no end; the label shows "End" only while no end was
                // picked in this session.
                if (timesheetModel?.endTimeDetails?.endTime != null) {
                    if (timesheetModel?.endTimeDetails?.endTime.equals("0", true) && finish_s == null
                    ) {
                        val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
                        tvTimeSignedOff?.text = "End"
                    }
                }
                val notes: TextInputEditText? = findViewById(R.id.notes)
                notes?.setText(timesheetModel!!.notes)

                // The stored start is read only when none was picked in this session; a parse
                // failure leaves start null and `in` unchanged.
                if (start_s == null || start_s!!.isEmpty()) {
                    try {
                        start_s = timesheetModel?.startTimeDetails?.startTime.toString()
                        start = getDateObj(start_s!!)
                    } catch (e: Exception) {
                        start = null
                        e.printStackTrace()
                    }
                    if (start != null) {
                        `in` = true
                        flag = FLAG_START_TIME
                    }
                }
                // The end works the same way, except that "0" clears it; when an end exists, flag
                // becomes FLAG_END_TIME, overriding the FLAG_START_TIME set for the start.
                if (finish_s == null || finish_s!!.isEmpty()) {
                    try {
                        if (timesheetModel?.endTimeDetails?.endTime.equals("0", true)) {
                            finish_s = null
                            end = null
                        } else {
                            finish_s = timesheetModel?.endTimeDetails?.endTime.toString()
                            end = getDateObj(finish_s!!)
                        }
                    } catch (e: Exception) {
                        end = null
                        e.printStackTrace()

                    }

                    if (end != null) {
                        out = true
                        flag = FLAG_END_TIME
                    }
                }
                // A stored lunch break checks and enables the switch, even before both times are
                // known.
                if (timesheetModel?.isLunchBreak == true) {
                    val lunch: Switch? = findViewById(R.id.cbLunchFS)
                    lunch?.isChecked = true
                    val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                    cbLunchFS?.isEnabled = true
                    cbLunchFS?.alpha = 1.0f
                    lunch_eaten = true
                }
                // With both times known, the hours are shown and lunch is available. With only a
                // start, lunch is available if 30 minutes have passed, else a timer set to the
                // remaining milliseconds enables it.
                if (`in` && out) {
                    val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                    cbLunchFS?.isEnabled = true
                    cbLunchFS?.alpha = 1.0f
                    val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                    tvHoursFS?.text = calculateWorkTime()
                    if (lunch_eaten) {
                        val lunch: Switch? = findViewById(R.id.cbLunchFS)
                        lunch?.isChecked = true

                    }
                } else if (`in`) {
                    if (!timesheetModel?.startTimeDetails?.startTime.isNullOrEmpty()) {
                        if (visibleLunchBreak(timesheetModel?.startTimeDetails?.startTime.toString())) {
                            val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                            cbLunchFS?.isEnabled = true
                            cbLunchFS?.alpha = 1.0f
                        } else {

                            // Example: a start of 09:10 AM with the clock at 09:25 AM gives
                            // "900000", so the switch enables 15 minutes later.
                            var timeDifference = TimeDifference(
                                timesheetModel?.startTimeDetails?.startTime.toString()
                            )
                            startTimer(timeDifference!!.toLong())
                        }
                    }
                }
            }
        } else {
            // Nothing stored: `in` and out come only from times picked in this session, and the
            // labels fall back to the "Start" and "End" placeholders.
            `in` = false
            out = false
            if (start_s != null && start_s!!.isNotEmpty()) {
                `in` = true
                val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
                tvTimeSignedIn?.text = start_s
            } else {
                val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
                tvTimeSignedIn?.text = "Start"
            }
            if (finish_s != null && finish_s!!.isNotEmpty()) {
                out = true
                val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
                tvTimeSignedOff?.text = finish_s
            } else {
                val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
                tvTimeSignedOff?.text = "End"
            }

            if (`in` && out) {
                val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                cbLunchFS?.isEnabled = true
                cbLunchFS?.alpha = 1.0f
                val tvHoursFS: TextView = findViewById(R.id.tvHoursFS_)
                tvHoursFS.text = calculateWorkTime()
                if (lunch_eaten) {
                    val lunch: Switch? = findViewById(R.id.cbLunchFS)
                    lunch?.isChecked = true

                }
            } else if (`in`) {

                if (visibleLunchBreak(start_s)) {
                    val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                    cbLunchFS?.isEnabled = true
                    cbLunchFS?.alpha = 1.0f
                    if (lunch_eaten) {
                        val lunch: Switch? = findViewById(R.id.cbLunchFS)
                        lunch?.isChecked = true

                    }
                } else {
                    var timeDifference = TimeDifference(start_s)
                    startTimer(timeDifference!!.toLong())
                }
            }

            // Turning a leave switch off here fires its listener and so WorkingDayMode, which
            // calls setData again; a switch that is already off fires nothing.
            val sick: Switch? = findViewById(R.id.sick)
            sick?.isChecked = false

            val holiday: Switch? = findViewById(R.id.holiday)
            holiday?.isChecked = false
        }
    }

    /**
     * Binds all listeners and the date header; onRequestPermissionsResult calls it again after a
     * grant, which replaces the same listeners.
     */
    fun Setup() {
        val tvWHeader: TextView? = findViewById(R.id.tvWEnd)
        tvWHeader?.apply {
            // The header shows the full weekday name, two spaces, the two-digit day, a dash and
            // the full month name, in the default locale.
            val dateFormat: DateFormat = SimpleDateFormat("EEEE  dd-MMMM", Locale.getDefault())
            this.text = dateFormat.format(dateStr?.toLocalDate()?.toDate())
        }

        //ProfileClickListener
        val ivProfile: ImageView? = findViewById(R.id.ivProfile)
        ivProfile?.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        //CalendarClickListener
        val ivCalender: ImageView? = findViewById(R.id.ivCalender)
        ivCalender?.setOnClickListener {
            val intent = Intent(this, CalenderActivity::class.java)
            // CLEAR_TOP closes any activities above an existing calendar instance in its task
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)
        }
        val signIn: ImageButton? = findViewById(R.id.btSignIn)
        // Sign-in from the button or from the label goes through the permission and map checks,
        // then a location lookup handled by SignInLocationListener.
        signIn?.setOnClickListener {
            val context: Context = this
            if (request_permission()) {
                if (checkMapServices()) {
                    GetCurrentLocation(context, SignInLocationListener(this))
                }
            }

        }
        val signOff: ImageButton? = findViewById(R.id.btSignOff)
        // Sign-off is refused while the start label is empty or still reads "Start" in any letter
        // case, which is also the state after a leave mode blanks it.
        signOff?.setOnClickListener {
            val context: Context = this
            val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
            if (tvTimeSignedIn != null && tvTimeSignedIn.text.toString().isNotEmpty() && !(findViewById<TextView>(
                    R.id.tvTimeSignedIn
                )?.text.toString().equals("start", true))
            ) {
                if (request_permission()) {
                    if (checkMapServices()) {
                        GetCurrentLocation(context, SignOffLocationListener(this))
                    }
                }
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        }
        val signInText: TextView? = findViewById(R.id.tvTimeSignedIn)
        signInText?.setOnClickListener {
            val context: Context = this
            if (request_permission()) {
                if (checkMapServices()) {
                    GetCurrentLocation(context, SignInLocationListener(this))
                }
            }
        }
        val signOffText: TextView? = findViewById(R.id.tvTimeSignedOff)
        signOffText?.setOnClickListener {
            val context: Context = this
            val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
            if (tvTimeSignedIn != null && tvTimeSignedIn.text.toString()
                    .isNotEmpty() && !(findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString()
                    .equals("start", true))
            ) {
                if (request_permission()) {
                    if (checkMapServices()) {
                        GetCurrentLocation(context, SignOffLocationListener(this))
                    }
                }
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        }

        val btnNext: Button? = findViewById(R.id.btConfirm)
        btnNext?.setOnClickListener { v: View? ->
            setTimeSheetData()
        }

        val holiday: Switch? = findViewById(R.id.holiday)
        // Holiday on locks the times and holiday off returns to a working day; the leave-type
        // buttons are hidden either way, since they belong to the sick switch.
        holiday?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                HolidayMode()
            } else {
                WorkingDayMode()
            }
            val segmented2: SegmentedGroup? = findViewById(R.id.segmented2)
            segmented2?.visibility = View.GONE
        }

        val sick: Switch? = findViewById(R.id.sick)
        // Sick on locks the times and shows the leave-type buttons and the call dialog; sick off
        // returns to a working day.
        sick?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                SickMode()
            } else {
                WorkingDayMode()
            }
        }
    }

    /**
     * Starts a one-shot countdown of time milliseconds whose finish enables the lunch switch,
     * while its ticks do nothing; each call replaces the reference held in timer.
     */
    private fun startTimer(time: Long) {
        timer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                cbLunchFS?.isEnabled = true
                cbLunchFS?.alpha = 1.0f
            }
        }.start()
    }

    /**
     * Back finishes this screen directly instead of using the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Applies a picked time as the start or the end, according to selectingTime. The 24-hour value
     * becomes 12-hour text: 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM, so 13:05 becomes
     * "01:05 PM". Both branches cancel the lunch timer, refresh the hours and clear lunch when the
     * times span under 30 minutes; the final block enables lunch only for spans of at least 30
     * minutes.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        var hour = hourOfDay
        var AM_PM = "AM"

        when {
            hour > 12 -> {
                hour -= 12
                AM_PM = "PM"
            }
            hour == 0 -> {
                hour = 12
            }
            hour == 12 -> {
                AM_PM = "PM"
            }
        }

        if (selectingTime == HomeActivity.FLAG_START_TIME) {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            try {
                if (out) {
                    start_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, AM_PM)
                    var startDate: Date =
                        simpleDateFormat.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + start_s)
                    var endDate: Date =
                        simpleDateFormat.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + finish_s)
                }
                // The text, label, flag and parsed start change together, so a later setData sees
                // start_s as non-empty and keeps this pick.
                start_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, AM_PM)
                val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
                tvTimeSignedIn?.text = start_s

                flag = HomeActivity.FLAG_START_TIME
                start = getDateObj(start_s!!)
                // A new start makes the old countdown wrong, so it is dropped before any new one
                // is started.
                if (timer != null) {
                    timer?.cancel()
                    timer = null
                }
                if (timesheetModel != null) {
                    // The start details take the sign-in position as "lat,lng" and its address,
                    // both empty when missing, plus the label text as the start time.
                    timesheetModel?.startTimeDetails = TimeDetailsModel(
                        LocationModel(sLatlong?.let { "${it.latitude},${it.longitude}" } ?: "", sAddress ?: ""),
                        "",
                        "",
                        findViewById<TextView>(R.id.tvTimeSignedIn).text.toString()
                    )

                    if (out) {
                        if (isTotalTimeMoreThan30mins()) {
                            val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                            tvHoursFS?.text = calculateWorkTime()
                        } else {
                            lunch_eaten = false
                            timesheetModel?.isLunchBreak = true
                            val lunch: Switch? = findViewById(R.id.cbLunchFS)
                            lunch?.isChecked = false
                            val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                            tvHoursFS?.text = calculateWorkTime()
                        }
                    } else {
                        // With no end yet, lunch opens now if 30 minutes have already passed since
                        // this start; otherwise it is locked and a timer opens it later.
                        if (visibleLunchBreak(timesheetModel?.startTimeDetails?.startTime)) {

                            val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                            cbLunchFS?.isEnabled = true
                            cbLunchFS?.alpha = 1.0f
                        } else {
                            val lunch: Switch? = findViewById(R.id.cbLunchFS)
                            lunch?.isChecked = false
                            val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                            cbLunchFS?.isEnabled = false
                            cbLunchFS?.alpha = 0.5f
                            // Example: a start of 09:10 AM picked at 09:25 AM leaves 900000 ms on
                            // the timer.
                            var timeDifference = TimeDifference(
                                timesheetModel?.startTimeDetails?.startTime
                            )
                            startTimer(timeDifference!!.toLong())
                            timesheetModel?.isLunchBreak = true
                        }
                    }
                } else {

                    // Without a stored timesheet, the same 30-minute rule applies to the picked
                    // text.
                    if (visibleLunchBreak(start_s)) {

                        val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                        cbLunchFS?.isEnabled = true
                        cbLunchFS?.alpha = 1.0f
                    } else {

                        val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                        cbLunchFS?.isEnabled = false
                        cbLunchFS?.alpha = 0.5f

                        var timeDifference = TimeDifference(start_s)
                        startTimer(timeDifference!!.toLong())
                    }
                }
                // With an end set, a span under 30 minutes loses the lunch tick; for example,
                // 09:00 AM to 09:20 AM clears lunch and shows "0 hours 20 min".
                if (out) {
                    if (isTotalTimeMoreThan30mins()) {
                        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                        tvHoursFS?.text = calculateWorkTime()
                    } else {
                        lunch_eaten = false

                        timesheetModel?.isLunchBreak = false

                        val lunch: Switch? = findViewById(R.id.cbLunchFS)
                        lunch?.isChecked = false

                        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                        tvHoursFS?.text = calculateWorkTime()
                    }
                }
                // `in` is set last, so an exception anywhere above drops to the catch and leaves
                // it as it was.
                `in` = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (selectingTime == HomeActivity.FLAG_END_TIME) {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm a")

            try {
                if (`in`) {
                    finish_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, AM_PM)
                    var startDate: Date =
                        simpleDateFormat.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + start_s)
                    var endDate: Date =
                        simpleDateFormat.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + finish_s)

                }
                // The end mirrors the start; an end earlier than the start counts as falling on
                // the next day in calculateWorkTime.
                finish_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, AM_PM)
                val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
                tvTimeSignedOff?.text = finish_s
                if (timer != null) {
                    timer?.cancel()
                    timer = null
                }

                flag = HomeActivity.FLAG_END_TIME
                end = getDateObj(finish_s!!)
                if (`in`) {
                    if (isTotalTimeMoreThan30mins()) {
                        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                        tvHoursFS?.text = calculateWorkTime()
                    } else {
                        lunch_eaten = false

                        timesheetModel?.isLunchBreak = false
                        val lunch: Switch? = findViewById(R.id.cbLunchFS)
                        lunch?.isChecked = false

                        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
                        tvHoursFS?.text = calculateWorkTime()
                    }
                }
                out = true

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Example: a start of 09:00 PM and an end of 06:00 AM span 9 hours after the next-day
        // wrap, so lunch is enabled.
        if (`in` && out) {
            if (isTotalTimeMoreThan30mins()) {
                val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                cbLunchFS?.isEnabled = true
                cbLunchFS?.alpha = 1.0f
            } else {
                val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
                cbLunchFS?.isEnabled = false
                cbLunchFS?.alpha = 0.5f

            }
        }
    }

    /**
     * Classifies endTime against startTime with the EQUAL, AFTER and BEFORE codes; equal instants
     * give EQUAL.
     */
    fun isTimeAfter(startTime: Date?, endTime: Date): Int {
        return when {
            endTime.after(startTime) -> {
                AFTER
            }
            endTime.before(startTime) -> {
                BEFORE
            }
            else -> {
                EQUAL
            }
        }
    }

    /**
     * Joins the date and time text with no separator and parses them with "yyyy-MM-ddhh:mm a", so
     * the time must be 12-hour text such as "09:30 AM". It returns epoch milliseconds in the
     * default time zone and throws ParseException when the text doesn't match.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(ParseException::class)
    fun ConvertTimeStringToLong(date: String, time: String): Long {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-ddhh:mm a")
        var dateTime: Date? = simpleDateFormat.parse(date + time)
        return dateTime!!.time
    }

    /**
     * Returns worked time as "H hours M min" and stores it in seconds. Example: 09:00 AM to 05:30
     * PM is 30,600,000 ms; with lunch it drops to 28,800,000 ms, shown as "8 hours 0 min", with
     * both fields at 28800. When both times are null it returns "0 hours 0 min" and leaves the
     * fields alone.
     */
    fun calculateWorkTime(): String {
        if (start == null && end == null) {
            return "0 hours 0 min"
        }
        var difference = end!!.time - start!!.time
        println(
            """
            kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk: 
            End : ${end!!.time}
            Start : ${start!!.time}
            Millis : $difference
            """.trimIndent()
        )

        // An end time before the start time belongs to the next day
        if (end!!.time < start!!.time) {
            // Example: 10:00 PM to 06:00 AM gives minus 16 hours, and adding 86,400,000 ms yields
            // 8 hours.
            difference += 24 * 60 * 60 * 1000
        }

        rawWorkingHours = difference / 1000
        workingHours = rawWorkingHours
        if (lunch_eaten) {
            difference -= 30 * 60 * 1000
            workingHours = difference / 1000
            rawWorkingHours = workingHours
        }
        // Whole hours first, then the leftover minutes; 27,000,000 ms gives 7 hours, and 450
        // minutes modulo 60 gives 30, so the result is "7 hours 30 min".
        val hours = (difference / (1000 * 60 * 60).toLong()).toInt()
        val min = ((difference / (1000 * 60).toLong()).toInt()) % 60
        println("iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii  $rawWorkingHours")
        return "$hours hours $min min"
    }

    /**
     * True when the span from start to end, with the same next-day wrap, is at least 30 minutes:
     * 09:00 to 09:30 is exactly 1,800,000 ms and counts, while 09:00 to 09:29 does not. It stays
     * false while either time is missing.
     */
    fun isTotalTimeMoreThan30mins(): Boolean {
        var is30mins = false
        if (start != null && end != null) {
            var difference = end!!.time - start!!.time

            if (end!!.time < start!!.time) {
                difference += 24 * 60 * 60 * 1000
            }

            if (difference > (1000 * 60 * 30).toLong() - 1) {
                is30mins = true
            }
        }

        return is30mins
    }

    /**
     * Decides whether 30 minutes have passed since startTime by parsing both it and the current
     * "hh:mm a" time through getDateObj. Example: a start of 09:00 AM checked at 09:45 AM gives 45
     * minutes and true. No next-day wrap is added, so a current time earlier than the start gives
     * a negative span and false, as does a null from getDateObj.
     */
    private fun visibleLunchBreak(startTime: String?): Boolean {
        var lunch = false
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        val startDate = getDateObj(startTime!!)
        val stringEndTime = simpleDateFormat.format(Date())
        val endDate = getDateObj(stringEndTime)
        if (startDate != null && endDate != null) {
            val endTimeMills = endDate.time
            val startTimeMills = startDate.time

            var diff = endTimeMills - startTimeMills
            if (diff > 30 * 60 * 1000 - 1) {
                lunch = true
            }
        }

        return lunch
    }


    // Milliseconds left until 30 minutes past the start time within the current hour
    fun TimeDifference(startTime: String?): String? {
        // Both times parse with "hh:mm a" onto the same base day, so only their clock times
        // matter; whole days and then whole hours are removed from the span before the minutes are
        // taken. Example: a start of 09:10 AM with the clock at 09:25 AM gives 15 minutes and 900
        // seconds. A start of 10:00 AM at 09:50 AM gives minus 10 minutes, which leaves 2,400
        // seconds. A parse failure returns null.
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        try {
            val startDate = simpleDateFormat.parse(startTime)
            val nowDate = simpleDateFormat.parse(simpleDateFormat.format(Date()))
            var timeDifference: Long = nowDate.time - startDate.time
            timeDifference =
                timeDifference - (timeDifference / (1000 * 60 * 60 * 24).toLong()).toInt() * (1000 * 60 * 60 * 24)
            timeDifference =
                timeDifference - (timeDifference / (1000 * 60 * 60).toLong()).toInt() * (1000 * 60 * 60)
            val minutes = ((timeDifference / (1000 * 60).toLong()).toInt())
            val secondsLeft = (30 - minutes) * 60
            // Appending "000" turns the seconds into milliseconds as text, which the callers
            // convert with toLong for startTimer.
            return secondsLeft.toString() + "000"
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * Unlocks the time controls and the leave switches, hides the leave-type buttons and restores
     * the labels from this session's picked times, which the leave modes blank only on screen. It
     * then marks leave as turned off and reloads through setData, so stored times come back but a
     * stored leave type is not reapplied.
     */
    fun WorkingDayMode() {
        val signIn: ImageButton? = findViewById(R.id.btSignIn)
        signIn?.isEnabled = true
        val signOff: ImageButton? = findViewById(R.id.btSignOff)
        signOff?.isEnabled = true
        val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
        tvTimeSignedIn?.isEnabled = true
        val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.isEnabled = true

        val segmented2: SegmentedGroup? = findViewById(R.id.segmented2)
        segmented2?.visibility = View.GONE

        val sick: Switch? = findViewById(R.id.sick)
        sick?.isEnabled = true

        val holiday: Switch? = findViewById(R.id.holiday)
        holiday?.isEnabled = true
        if (start_s != null && start_s!!.isNotEmpty()) {
            `in` = true
            val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
            tvTimeSignedIn?.text = start_s
        }
        if (finish_s != null && finish_s!!.isNotEmpty()) {
            out = true
            val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
            tvTimeSignedOff?.text = finish_s
            val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
            tvHoursFS?.text = calculateWorkTime()
            val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
            cbLunchFS?.isEnabled = true
            cbLunchFS?.alpha = 1.0f
        }
        // Leaving leave mode reloads stored data through setData, without reapplying a saved leave
        // type.
        leaveTurnedOff = true
        setData()
    }

    /**
     * Locks sign-in, sign-off and both labels, blanks the labels and the hours, unchecks and dims
     * lunch, and turns sick off and locks it. start_s and finish_s are kept, so WorkingDayMode can
     * restore them. The leave type is set on the model only, and setTimeSheetData reads the
     * switches again when saving.
     */
    fun HolidayMode() {
        val signIn: ImageButton? = findViewById(R.id.btSignIn)
        signIn?.isEnabled = false
        val signOff: ImageButton? = findViewById(R.id.btSignOff)
        signOff?.isEnabled = false
        val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
        tvTimeSignedIn?.isEnabled = false
        val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.isEnabled = false

        tvTimeSignedIn?.text = ""
        tvTimeSignedOff?.text = ""
        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
        tvHoursFS?.text = ""
        val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
        cbLunchFS?.isEnabled = false
        cbLunchFS?.alpha = 0.5f
        val lunch: Switch? = findViewById(R.id.cbLunchFS)
        lunch?.isChecked = false

        val sick: Switch? = findViewById(R.id.sick)
        sick?.isChecked = false
        sick?.isEnabled = false

        val holiday: Switch? = findViewById(R.id.holiday)
        // When holiday was off, as in a call from setData, checking it fires its listener, which
        // runs HolidayMode again and hides the leave-type buttons.
        holiday?.isChecked = true
        timesheetModel?.leaveType = "Public Holiday"
        // A pending lunch timer would re-enable the switch on a leave day, so it is cancelled.
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * Locks the time controls like HolidayMode but leaves the sick switch usable, locks holiday,
     * shows the leave-type buttons and opens the dialog asking the employee to call their manager.
     * Sick leave is selected first and is then replaced by a stored Annual or Without Pay type.
     */
    fun SickMode() {
        val signIn: ImageButton? = findViewById(R.id.btSignIn)
        signIn?.isEnabled = false
        val signOff: ImageButton? = findViewById(R.id.btSignOff)
        signOff?.isEnabled = false
        val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
        tvTimeSignedIn?.isEnabled = false
        val tvTimeSignedOff: TextView? = findViewById(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.isEnabled = false

        tvTimeSignedIn?.text = ""
        tvTimeSignedOff?.text = ""
        val tvHoursFS: TextView? = findViewById(R.id.tvHoursFS_)
        tvHoursFS?.text = ""
        val cbLunchFS: Switch? = findViewById(R.id.cbLunchFS)
        cbLunchFS?.isEnabled = false
        cbLunchFS?.alpha = 0.5f
        val lunch: Switch? = findViewById(R.id.cbLunchFS)
        lunch?.isChecked = false

        val holiday: Switch? = findViewById(R.id.holiday)
        holiday?.isEnabled = false

        val segmented2: SegmentedGroup? = findViewById(R.id.segmented2)
        segmented2?.visibility = View.VISIBLE
        val sick: RadioButton? = findViewById(R.id.sickleave)
        sick!!.isChecked = true
        if (timesheetModel?.leaveType.equals("Sick", true)) {
            val sick: RadioButton? = findViewById(R.id.sickleave)
            sick?.isChecked = true
        }
        if (timesheetModel?.leaveType.equals("Annual", true)) {
            val annual: RadioButton? = findViewById(R.id.annual)
            annual?.isChecked = true
        }
        if (timesheetModel?.leaveType.equals("Without Pay", true)) {
            val withoutPay: RadioButton? = findViewById(R.id.withoutpay)
            withoutPay?.isChecked = true
        }
        // The employer's phone number from CurrentUser decides which instruction the dialog shows.
        showAddEmployeeDialog(this, CurrentUser.getEmployerPhoneNumber(this).toString())
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * Returns true when all four storage and location permissions are held, and always below
     * Android M. When any is missing it requests all four at once and returns false, and
     * onRequestPermissionsResult takes over. The granted path also runs checkMapServices for its
     * prompts and ignores the result.
     */
    private fun request_permission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val context: Context = this
            if (ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_EXTERNAL_STORAGE"
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_FINE_LOCATION"
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_COARSE_LOCATION"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                    ), PERMISSIONS_REQUEST
                )
                return false
            } else {
                checkMapServices()
                return true
            }
        } else {
            checkMapServices()
        }
        return true
    }

    /**
     * True only when Play services are usable and both location providers are on; otherwise it
     * shows a prompt and returns false, and unusable Play services show their own dialog instead
     * of the GPS prompt.
     */
    private fun checkMapServices(): Boolean {
        if (isServicesOK()) {
            if (isMapsEnabled()) {
                return true
            } else {
                buildAlertMessageNoGps()
            }
        }
        return false
    }

    /**
     * Builds a non-cancellable prompt with only a Yes button, which opens the system location
     * settings for a result that onActivityResult handles.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("This application requires GPS to work properly, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, which ->
                startActivityForResult(
                    Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                    StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS
                )
            }

        builder.create().show()
    }

    /**
     * Both the GPS and the network providers must be enabled; either one alone returns false.
     */
    fun isMapsEnabled(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val statusOfNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return statusOfGPS && statusOfNetwork
    }

    /**
     * Any status other than SUCCESS returns false, after showing the library's fix dialog for a
     * resolvable problem or a toast otherwise.
     */
    fun isServicesOK(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val status = googleAPI.isGooglePlayServicesAvailable(this)
        if (status == ConnectionResult.SUCCESS) {
            return true
        } else {
            if (googleAPI.isUserResolvableError(status)) {
                val dialog = googleAPI.getErrorDialog(this, status, StopWatch.ERROR_DIALOG_REQUEST)
                dialog!!.show()
            } else {
                Toast.makeText(this, "You can't make map requests", Toast.LENGTH_SHORT).show()
            }
            return false
        }
    }

    /**
     * Rechecks all four permissions instead of reading grantResults; only when all are granted
     * does it run the map checks and Setup again, and otherwise it shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST) {
            val context: Context = this
            if (ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_EXTERNAL_STORAGE"
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_FINE_LOCATION"
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_COARSE_LOCATION"
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                checkMapServices()
                Setup()
            } else {
                ToastMessage.showMessage(context, "Permission denied. please enable permission..")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from location settings restarts this screen whatever the result code, for the
        // same "DATE_".
        if (requestCode == StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS) {
            // The new instance runs onCreate and onResume again, so the location check repeats
            // with the settings just changed.
            startActivity(Intent(this, AddTimeSheetDate::class.java).putExtra("DATE_", dateStr))
            finish()
        }
    }

    /**
     * Builds the save from the screen and sends it. It first sets leaveType, isLunchBreak and
     * notes, then fills the start and end details by case: a leave day blanks both, flag -1 or
     * FLAG_END_TIME needs both times, and FLAG_START_TIME saves just the start. isEndTimeDateSet
     * and flag then pick a create, an update or nothing.
     */
    private fun setTimeSheetData() {
        if (timesheetModel == null)
            timesheetModel = TimesheetModel()

        val holiday: Switch? = findViewById(R.id.holiday)
        val sick: Switch? = findViewById(R.id.sick)

        // Holiday takes precedence over sick; sick takes its type from the selected radio button,
        // and "None" means a working day.
        when {
            holiday?.isChecked == true -> {
                timesheetModel?.leaveType = "Public Holiday"
            }
            sick?.isChecked == true -> {
                val sickLeave: RadioButton? = findViewById(R.id.sickleave)
                val annual: RadioButton? = findViewById(R.id.annual)
                val withoutPay: RadioButton? = findViewById(R.id.withoutpay)
                when {
                    sickLeave?.isChecked == true -> {
                        timesheetModel?.leaveType = "Sick"
                    }

                    annual?.isChecked == true -> {
                        timesheetModel?.leaveType = "Annual"
                    }

                    withoutPay?.isChecked == true -> {
                        timesheetModel?.leaveType = "Without Pay"
                    }
                    else -> {
                        timesheetModel?.leaveType = "None"
                    }
                }
            }
            else -> {
                timesheetModel?.leaveType = "None"
            }
        }

        // Otherwise isLunchBreak comes from the switch, so it is null when the switch is absent.
        if (isLunchBreakByDefault == true) {
            timesheetModel?.isLunchBreak = true
        } else {
            if (timesheetModel != null) {
                val lunch: Switch? = findViewById(R.id.cbLunchFS)
                timesheetModel?.isLunchBreak = lunch?.isChecked
            }
        }
        val notes: TextInputEditText? = findViewById(R.id.notes)
        timesheetModel?.notes = notes?.text.toString()

        //EndTime Date Set
        var isEndTimeDateSet = false
        // A leave day sends no times, so both details are blanked and the save counts as ready.
        if (holiday?.isChecked == true || sick?.isChecked == true) {
            timesheetModel?.endTimeDetails =
                TimeDetailsModel(LocationModel("", ""), "", "", "")
            timesheetModel?.startTimeDetails =
                TimeDetailsModel(LocationModel("", ""), "", "", "")
            isEndTimeDateSet = true
        } else when (flag) {
            -1, FLAG_END_TIME -> {
                // With both times known, the end details take ecTime and the end label, while the
                // start details keep the stored location.
                if (`in` && out) {
                    if (timesheetModel != null) {
                        timesheetModel?.endTimeDetails = TimeDetailsModel(
                            LocationModel("", ""),
                            ecTime.toString(),
                            findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString(),
                            ""
                        )
                    }
                    // A set scTime becomes the start's actualTime; otherwise the stored actualTime
                    // is kept.
                    if (scTime != null) {
                        if (timesheetModel != null) {
                            // The stored "lat,lng" text is kept as it stands.
                            timesheetModel?.startTimeDetails = TimeDetailsModel(
                                LocationModel(
                                    timesheetModel?.startTimeDetails?.location?.latlong,
                                    timesheetModel?.startTimeDetails?.location?.address
                                ),
                                scTime.toString(),
                                "",
                                findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString()
                            )
                        }
                    } else {
                        if (timesheetModel != null) {
                            timesheetModel?.startTimeDetails = TimeDetailsModel(
                                LocationModel(
                                    timesheetModel?.startTimeDetails?.location?.latlong,
                                    timesheetModel?.startTimeDetails?.location?.address
                                ),
                                timesheetModel?.startTimeDetails?.actualTime.toString(),
                                "",
                                findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString()
                            )
                        }
                    }

                    // With a stored timesheet, only the end details gain the sign-off position;
                    // without one, both details are rebuilt from the sign-in and sign-off
                    // positions.
                    if (flag == FLAG_END_TIME) {
                        if (getTimeSheetData(this) != null) {
                            if (timesheetModel != null) {
                                val eLatlong = eLatlong
                                val eAddress = eAddress

                                timesheetModel?.endTimeDetails = TimeDetailsModel(
                                    LocationModel("${eLatlong!!.latitude},${eLatlong.longitude}", eAddress),
                                    ecTime.toString(),
                                    "",
                                    ""
                                )
                            }
                        } else {
                            if (timesheetModel != null) {
                                val eLatlong = eLatlong
                                val eAddress = eAddress

                                timesheetModel?.endTimeDetails = TimeDetailsModel(
                                    LocationModel("${eLatlong!!.latitude},${eLatlong.longitude}", eAddress),
                                    ecTime.toString(),
                                    findViewById<TextView>(R.id.tvTimeSignedOff).text.toString(),
                                    ""
                                )
                            }

                            if (timesheetModel != null) {
                                val sLatlong = sLatlong
                                val sAddress = sAddress

                                timesheetModel?.startTimeDetails = TimeDetailsModel(
                                    LocationModel("${sLatlong!!.latitude},${sLatlong.longitude}", sAddress),
                                    scTime.toString(),
                                    "",
                                    findViewById<TextView>(R.id.tvTimeSignedIn).text.toString()
                                )
                            }
                        }
                    } else if (flag == -1) {
                        // With flag -1 both details are blanked, and because isEndTimeDateSet
                        // stays false, no request follows.
                        timesheetModel?.endTimeDetails = TimeDetailsModel(
                            LocationModel("", ""),
                            "",
                            "",
                            ""
                        )
                        timesheetModel?.startTimeDetails = TimeDetailsModel(
                            LocationModel("", ""),
                            "",
                            "",
                            ""
                        )
                    }
                } else {
                    // A missing time ends the save with a toast chosen by flag: -1 asks for the
                    // start and FLAG_END_TIME asks for the end.
                    if (flag == -1) {
                        ToastMessage.showMessage(this, "Please select start time...")
                    } else if (flag == FLAG_END_TIME) {
                        ToastMessage.showMessage(this, "Please select end time!!")
                    }

                    return
                }
            }
            // A start on a timesheet that already has an id goes straight to an update with a
            // blank end.
            FLAG_START_TIME -> {
                if (timesheetModel?.timesheetId != null && timesheetModel?.timesheetId?.isEmpty() != true) {
                    timesheetModel?.endTimeDetails = TimeDetailsModel(
                        LocationModel("", ""),
                        "",
                        "",
                        ""
                    )
                    isEndTimeDateSet = true
                } else {
                    // A start without an id blanks the end and keeps only the start label before
                    // the comparison.
                    timesheetModel?.endTimeDetails = TimeDetailsModel(
                        LocationModel("", ""),
                        "",
                        "",
                        ""
                    )

                    val tvTimeSignedIn: TextView? = findViewById(R.id.tvTimeSignedIn)
                    timesheetModel?.startTimeDetails = TimeDetailsModel(
                        LocationModel("", ""),
                        "",
                        "",
                        tvTimeSignedIn?.text.toString()
                    )

                    val originalTimeSheet = getTimeSheetData(this)
                    val canPass: Boolean

                    if (originalTimeSheet != null) {
                        // Equal Gson JSON for the stored and the current model means nothing has
                        // changed since the last save, so the user is asked for an end instead of
                        // the create being repeated.
                        if (Gson().toJson(originalTimeSheet) == Gson().toJson(timesheetModel)) {
                            ToastMessage.showMessage(this, "Please select end time!!")
                            canPass = false
                        } else {
                            canPass = true
                        }
                    } else {
                        canPass = true
                    }

                    // Without a sign-in position, the start details keep the empty location set
                    // above.
                    if (canPass) {
                        // The sign-in fix's location is attached; its address is empty when none
                        // was found.
                        if (sLatlong != null) {
                            if (timesheetModel != null) {
                                val sLatlong = sLatlong
                                val sAddress = sAddress

                                timesheetModel?.startTimeDetails = TimeDetailsModel(
                                    LocationModel("${sLatlong!!.latitude},${sLatlong.longitude}", sAddress ?: ""),
                                    scTime.toString(),
                                    "",
                                    findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString()
                                )
                            }
                        }
                        // The end is blanked again after the comparison, so a create from a start
                        // never carries an end.
                        timesheetModel?.endTimeDetails = TimeDetailsModel(
                            LocationModel("", ""),
                            "",
                            "",
                            ""
                        )

                        isEndTimeDateSet = true
                    }
                }
            }
        }

        // Without a saved timesheet id a new timesheet is created, otherwise the existing one is updated
        var isCreate = false
        var isUpdate = false
        // Examples: a leave day with flag -1 creates; a start under FLAG_START_TIME creates
        // without an id and updates with one; an end that reaches this point always sends, as a
        // create or an update depending on the id.
        if (flag == -1 && isEndTimeDateSet) {
            isCreate = true
        } else if ((flag == FLAG_START_TIME && isEndTimeDateSet) || flag == FLAG_END_TIME) {
            if (timesheetModel?.timesheetId.isNullOrEmpty()) {
                isCreate = true
            } else {
                isUpdate = true
            }
        }

        // The create body takes the start actualTime from scTime and the start and end times from
        // the labels' text.
        if (isCreate) {
            val context: Context = this
            val client = RestClient(context)

            Loader.shared?.showCustomDialog(context, "")

            val startLocationObj = JSONObject()
            startLocationObj.put(
                "latlong",
                timesheetModel?.startTimeDetails?.location?.latlong
            )
            startLocationObj.put("address", timesheetModel?.startTimeDetails?.location?.address)

            val startObj = JSONObject()
            startObj.put("startTime", findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString())
            startObj.put("actualTime", scTime)
            startObj.put("location", startLocationObj)


            val endLocationObj = JSONObject()
            endLocationObj.put("latlong", timesheetModel?.endTimeDetails?.location?.latlong)
            endLocationObj.put("address", timesheetModel?.endTimeDetails?.location?.address)

            val endObj = JSONObject()
            endObj.put("endTime", findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString())
            endObj.put("actualTime", ecTime)
            endObj.put("location", endLocationObj)

            val dto = JSONObject()

            dto.put("employeeId", CurrentUser.getEmployeeId(context))
            dto.put("employerId", CurrentUser.getEmployerId(context))
            dto.put("date", dateStr?.toLocalDate())
            // Times and isLunchBreak go only with leave type "None", so a leave day sends just its
            // type; the end details are left out while the label still shows the "End"
            // placeholder.
            if (timesheetModel?.leaveType.equals("None", true)) {
                dto.put("startTimeDetails", startObj)
                if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End") {
                    dto.put("endTimeDetails", endObj)
                }
                dto.put("isLunchBreak", timesheetModel?.isLunchBreak)
            }
            dto.put("leaveType", timesheetModel?.leaveType.toString())
            dto.put("notes", findViewById<TextInputEditText>(R.id.notes)?.text.toString())
            dto.put("isBillable", true)

            // The Authorization header carries the token from CurrentUser as it is stored.
            val headers = HashMap<String, String?>()
            headers["Content-Type"] = "application/json"
            headers["Authorization"] = CurrentUser.getAuthToken(context).toString()

            val jsonObject: String? = dto.toString()
            client.post(
                "timesheets/create", headers, jsonObject, RestCallback(
                    context,
                    TimesheetModel::class.java,
                    object : OnResponseListener<TimesheetModel> {
                        // A 401 sends the user to LoginActivity, and every error dismisses the
                        // loader.
                        override fun onError(throwable: Throwable, errorCode: Int) {
                            if (errorCode == 401) {
                                startActivity(Intent(this@AddTimeSheetDate, LoginActivity::class.java))
                            }
                            Loader.shared?.cancelCustomDialog()

                        }

                        override fun onSuccess(body: TimesheetModel) {
                            Loader.shared?.cancelCustomDialog()
                            // Only a "timesheet_created" message counts. After a start the
                            // returned id is stored with the model, so the next save updates; any
                            // other flag clears the stored data and restarts this screen with
                            // ShowDialog set.
                            if (body.message.equals("timesheet_created", true)) {
                                if (flag == FLAG_START_TIME) {
                                    Toast.makeText(this@AddTimeSheetDate, "Timesheet Created Successfully", Toast.LENGTH_SHORT).show()
                                    timesheetModel?.timesheetId = body.timesheetId.toString()
                                    AppHelper.setTimeSheetData(
                                        this@AddTimeSheetDate,
                                        timesheetModel
                                    )
                                    ToastMessage.showMessage(
                                        this@AddTimeSheetDate,
                                        "Start time has been saved."
                                    )
                                } else {
                                    val btConfirm: Button? = findViewById(R.id.btConfirm)
                                    btConfirm?.isEnabled = false
                                    removeTimeSheetData(this@AddTimeSheetDate)

                                    finish()
                                    overridePendingTransition(0, 0)
                                    // The activity's own intent, with DATE_ still in it, restarts
                                    // the screen, and the zero transitions hide the restart.
                                    val intent = intent
                                    intent.putExtra("ShowDialog", true)
                                    startActivity(intent)
                                    overridePendingTransition(0, 0)
                                }
                            }

                        }

                    }

                )
            )
        } else if (isUpdate) {
            // The update sends the stored actualTime values and the model's date rather than
            // dateStr.
            val context: Context = this
            val client = RestClient(context)

            Loader.shared?.showCustomDialog(context, "")

            val startLocationObj = JSONObject()
            // The stored "lat,lng" texts are sent as they stand, as the create does.
            startLocationObj.put("latlong", timesheetModel?.startTimeDetails?.location?.latlong)
            startLocationObj.put("address", timesheetModel?.startTimeDetails?.location?.address)

            Log.e("JSONObject", "startLocation====>" + startLocationObj)

            val startObj = JSONObject()
            startObj.put("startTime", findViewById<TextView>(R.id.tvTimeSignedIn)?.text.toString())
            startObj.put("actualTime", timesheetModel?.startTimeDetails?.actualTime)
            startObj.put("location", startLocationObj)

            Log.e("JSONObject", "startTime====>" + startObj)


            val endLocationObj = JSONObject()
            endLocationObj.put("latlong", timesheetModel?.endTimeDetails?.location?.latlong)
            endLocationObj.put("address", timesheetModel?.endTimeDetails?.location?.address)

            Log.e("JSONObject", "endLocation====>" + endLocationObj)

            val endObj = JSONObject()
            endObj.put("endTime", findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString())
            endObj.put("actualTime", timesheetModel?.endTimeDetails?.actualTime)
            endObj.put("location", endLocationObj)

            Log.e("JSONObject", "endTime====>" + endObj)

            val paramObj = JSONObject()

            paramObj.put("timesheetId", timesheetModel?.timesheetId)
            paramObj.put("date", timesheetModel?.date)
            // As in the create, times go only with a working day; a leave day sends its leave type.
            if (timesheetModel?.leaveType.equals("None", true)) {
                paramObj.put("startTimeDetails", startObj)
                if (findViewById<TextView>(R.id.tvTimeSignedOff)?.text.toString() != "End") {
                    paramObj.put("endTimeDetails", endObj)
                }
            }
            paramObj.put("leaveType", timesheetModel?.leaveType.toString())
            // isLunchBreak is always sent in the update, and a null counts as false.
            if (timesheetModel?.isLunchBreak == true) {
                paramObj.put("isLunchBreak", true)
            } else {
                paramObj.put("isLunchBreak", false)
            }
            paramObj.put("notes", findViewById<TextInputEditText>(R.id.notes)?.text.toString())
            paramObj.put("isBillable", true)

            Log.e("JSONObject", "paramObject====>" + paramObj)


            val headers = HashMap<String, String?>()
            headers["Content-Type"] = "application/json"
            headers["Authorization"] = CurrentUser.getAuthToken(context).toString()

            val jsonObject: String? = paramObj.toString()

            client.post(
                "timesheets/update", headers, jsonObject, RestCallback(
                    context,
                    TimesheetModel::class.java,
                    object : OnResponseListener<TimesheetModel> {
                        override fun onError(throwable: Throwable, errorCode: Int) {
                            if (errorCode == 401) {
                                startActivity(Intent(this@AddTimeSheetDate, LoginActivity::class.java))
                            }
                            Loader.shared?.cancelCustomDialog()

                        }

                        // Every response that reaches onSuccess counts, with no message check: an
                        // end clears the stored timesheet and restarts with the success popup,
                        // while anything else saves the model and stays on the screen.
                        override fun onSuccess(body: TimesheetModel) {
                            Loader.shared?.cancelCustomDialog()

                            if (flag == FLAG_END_TIME) {
                                val btConfirm: Button? = findViewById(R.id.btConfirm)
                                btConfirm?.isEnabled = false

                                removeTimeSheetData(this@AddTimeSheetDate)

                                finish()
                                overridePendingTransition(0, 0)
                                val intent = intent
                                intent.putExtra("ShowDialog", true)
                                startActivity(intent)
                                overridePendingTransition(0, 0)
                            } else {
                                AppHelper.setTimeSheetData(
                                    this@AddTimeSheetDate,
                                    timesheetModel
                                )
                                ToastMessage.showMessage(
                                    this@AddTimeSheetDate,
                                    "Today's TimeSheet successfully updated"
                                )
                            }
                        }

                    }
                )
            )
        }

    }


    /**
     * Shows a full-width dialog on a transparent background telling the employee to call their
     * manager; with a number the text ends in a tappable span, and without one a plain instruction
     * is shown. Only the OK view closes it, not a touch outside.
     */
    private fun showAddEmployeeDialog(context: Context?, phoneNo: String) {
        val dialog = Dialog(context!!)
        dialog.setContentView(R.layout.sick_leave_dialog)
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        if (window != null) {
            lp.copyFrom(dialog.window?.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
        val tvInstruction = dialog.findViewById<TextView>(R.id.tvInstruction)
        val tvInsWithPhone = dialog.findViewById<TextView>(R.id.tvInsWithPhone)
        if (phoneNo.isEmpty()) {
            tvInstruction.visibility = View.VISIBLE
            tvInsWithPhone.visibility = View.GONE
        } else {
            tvInstruction.visibility = View.GONE
            tvInsWithPhone.visibility = View.VISIBLE
            // Example: a 40-character prefix and a 10-character number give a span from 40 to 50.
            val myString: String =
                getString(R.string.please_call_your_manager_to_let_them_know_that_you_are_not_working_today_on) + phoneNo
            val spannableString = SpannableString(myString)
            // The clickable range covers the whole number, from the end of the prefix to the end.
            val startIndexOfPhoneNo = myString.length - phoneNo.length
            val endIndexOfPhoneNo = myString.length

            spannableString.setSpan(
                ClickableSpanSignIn(phoneNo, this),
                startIndexOfPhoneNo,
                endIndexOfPhoneNo,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvInsWithPhone.text = spannableString
            // LinkMovementMethod makes the TextView pass taps on to the span.
            tvInsWithPhone.movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.findViewById<View>(R.id.tvOhk).setOnClickListener { dialog.cancel() }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Stops the pending lunch countdown but keeps the reference; the setData call from onResume
     * may start a new one.
     */
    override fun onPause() {
        super.onPause()
        if (timer != null)
            timer!!.cancel()
    }

    /**
     * Drops the timer reference once the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer = null
    }
}
