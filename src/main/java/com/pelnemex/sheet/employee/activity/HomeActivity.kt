/*
 * Runs the employee's daily timesheet screen. It handles signing in and out with a time and a
 * location, marking a sick, leave or public-holiday day, working out the hours with an optional
 * 30-minute lunch deduction, and sending the day to the server. On creation it requests a token,
 * then loads the user details (which set the lunch default and schedule weekly reminder alarms)
 * and registers the push token. Each resume checks permissions and location services, then
 * rebuilds the screen from the timesheet kept through AppHelper, or from the start and finish text
 * held in memory. onTimeSet records the chosen times into start, end, in, out and flag, and
 * setTimeSheetData reads these to choose between sending nothing, a create or an update. A
 * completed day clears the stored timesheet and relaunches this screen with a success dialog,
 * while a start-only create stores the model with its new id.
 */
package com.pelnemex.sheet.employee.activity

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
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
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.DefaultAlertPopUp
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.OkButtonPopUpInterface
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.MyWork.StopWatch
import com.pelnemex.sheet.R
import com.pelnemex.sheet.newModel.LoginModel
import com.pelnemex.sheet.newModel.NotificationsModel
import com.pelnemex.sheet.newModel.timesheetmodel.LocationModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimeDetailsModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.newModel.userModel
import com.pelnemex.sheet.utils.NotificationReceiver

import info.hoang8f.android.segmented.SegmentedGroup

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Implements OnTimeSetListener so that a TimePickerDialog hands the chosen hour and minute back to
 * onTimeSet. All state lives in instance fields that the listeners, the network callbacks and
 * setData read and write in turn.
 */
open class HomeActivity : AppCompatActivity(), TimePickerDialog.OnTimeSetListener {
    // Lunch break
    var isLunchBreakByDefault: Boolean? = null
    @JvmField
    var start_s: String? = null
    @JvmField
    var finish_s: String? = null
    /**
     * True once a start time is known. Together with out, it decides whether the hours can be
     * computed and whether a submit may carry an end.
     */
    private var `in` = false
    /**
     * True once an end time is known. It is set only after the end side of onTimeSet completes, or
     * when setData finds a stored or in-memory finish.
     */
    private var out = false
    /**
     * The last side that was set: -1 before any, otherwise FLAG_START_TIME or FLAG_END_TIME.
     * setTimeSheetData reads it to choose the request, and the response callbacks read it again
     * when the reply arrives.
     */
    private var flag = -1

    // cal hours
    var start: Date? = null
    /**
     * Parsed forms of start_s and finish_s from AppHelper.getDateObj. calculateWorkTime and
     * isTotalTimeMoreThan30mins subtract start from end.
     */
    var end: Date? = null

    /**
     * BEFORE, EQUAL and AFTER are the return codes of isTimeAfter: 2, 0 and 1.
     */
    private val BEFORE = 2

    /**
     * When true, calculateWorkTime takes 30 minutes off the span. It is set from the lunch switch,
     * from the stored isLunchBreak, or from the lunch-by-default setting.
     */
    private var lunch_eaten = false

    // Attributes for location
    @JvmField
    var scTime: String? = null
    @JvmField
    var ecTime: String? = null
    @JvmField
    var selectingTime = 0
    private var EQUAL = 0
    private val AFTER = 1
    /**
     * Working copy of today's timesheet. setData loads it from AppHelper, and it is written back
     * after a start-only create or a non-final update. It is null while nothing is stored.
     */
    var timesheetModel: TimesheetModel? = null
    /**
     * Today as yyyy-MM-dd. It is set at each submit and sent as the date of both the create and
     * the update.
     */
    var currentdate: String? = null
    /**
     * Countdown that enables the lunch switch once 30 minutes have passed since the start. Time
     * pickers and leave modes cancel it and set the field to null.
     */
    private var timer: CountDownTimer? = null
    @JvmField
    var sAddress: String? = null
    @JvmField
    var eAddress: String? = null
    @JvmField
    var sLatlong: LatLng? = null
    @JvmField
    var eLatlong: LatLng? = null
    /**
     * Both fields hold the span in seconds, as set by calculateWorkTime. With lunch, both hold the
     * span less 1,800 seconds.
     */
    var workingHours: Long = 0
    var rawWorkingHours: Long = 0

    /**
     * Starts the token request first, so that the user-details and push-token calls it chains can
     * send the new Authorization value. It then wires the screen and, when relaunched after a
     * completed submit, shows the success dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        AccessToken()
        // The confirm button is enabled on every creation because a completed submit disables it
        // just before relaunching this screen.
        val button = findViewById<Button?>(R.id.btConfirm)
        button?.setEnabled(true)

        val view = findViewById<LinearLayout>(R.id.linear_)
        view.setVisibility(View.VISIBLE)

        val ivClients = findViewById<ImageView?>(R.id.ivClients)
        ivClients?.setOnClickListener(View.OnClickListener { v: View? ->
            startActivity(Intent(this, ClientsActivity::class.java))
        })

        val ivSchedule = findViewById<ImageView?>(R.id.ivSchedule)
        ivSchedule?.setOnClickListener(View.OnClickListener { v: View? ->
            startActivity(Intent(this, ScheduleActivity::class.java))
        })

        val cbLunch = findViewById<Switch?>(R.id.cbLunchFS)
        // The lunch switch starts disabled and dimmed. setData, the countdown or a 30-minute check
        // enables it once the day has run long enough.
        cbLunch?.setEnabled(false)

        if (cbLunch != null) {
            cbLunch.setAlpha(0.5f)
        }

        // Both branches recompute the hours only when a start and an end exist. lunch_eaten
        // follows the switch, so calculateWorkTime deducts or restores the 30 minutes. Example:
        // 09:00 AM to 05:30 PM shows 8 hours 30 min with the switch off and 8 hours 0 min with it
        // on.
        cbLunch?.setOnClickListener(View.OnClickListener { v: View? ->
            if (findViewById<Switch?>(R.id.cbLunchFS)?.isChecked == true) {
                lunch_eaten = true
                if (start != null && end != null) {
                    val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                    tv?.setText(calculateWorkTime())
                }
            } else {
                lunch_eaten = false
                if (start != null && end != null) {
                    val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                    tv?.setText(calculateWorkTime())
                }
            }
        })

        // Setup attaches every click and switch listener. onRequestPermissionsResult runs it again
        // once the permissions are granted.
        Setup()

        // The relaunch that follows a completed create or end update puts this extra on its own
        // intent.
        if (getIntent() != null && getIntent().getBooleanExtra("ShowDialog", false)) {
            DefaultAlertPopUp.OkButtonAlertPopUp(
                this,
                "Success!",
                "Today's TimeSheet had been successfully submitted",
                "Ok",
                true,
                object : OkButtonPopUpInterface {
                    override fun onClickOkButton() {
                        val button = findViewById<Button?>(R.id.btConfirm)
                        button?.setEnabled(true)

                        val view = findViewById<ImageView?>(R.id.ivCalender)
                        // Simulates a tap on the calendar icon, which opens CalenderActivity with
                        // clear-top and new-task flags.
                        view?.performClick()
                    }
                })
        }
    }

    /**
     * Posts the employee id with the current Authorization value to users/getUserDetails. When the
     * response carries employer details, it stores the lunch default in memory and through
     * Controller, schedules the reminder alarms and shows or hides the lunch switch. A 401 opens
     * LoginActivity, and every error closes the loader dialog.
     */
    private fun getUserDetailsAPI() {
        val activity: Activity = this@HomeActivity
        val client: RestClient = RestClient(activity)
        val mainObject = JSONObject()
        mainObject.put("userId", Controller.CurrentUser.getEmployeeId(activity))
        val headers: HashMap<String?, String?> = HashMap<String?, String?>()
        headers.put("Content-Type", "application/json")
        headers.put(
            "Authorization",
            "" + Controller.CurrentUser.getAuthToken(activity)
        )
        client.post(
            "users/getUserDetails",
            headers,
            mainObject.toString(),
            RestCallback(
                activity, userModel::class.java,
                object : OnResponseListener<userModel> {
                    override fun onSuccess(body: userModel) {
                        if (body.user != null && body.user.employerDetails != null) {
                            isLunchBreakByDefault = body.user.employerDetails.isLunchBreakByDefault
                            Controller.CurrentUser.setIsLunchBreakByDefault(
                                activity, body.user
                                    .employerDetails.isLunchBreakByDefault
                            )
                            // myAlarm dereferences the list with !!, so the employer details must
                            // carry a notification list. An empty list schedules nothing.
                            myAlarm(body.user.employerDetails.notifications)
                            // With lunch on by default, the switch is hidden and the 30 minutes
                            // are always deducted. The hours are refreshed at once if both times
                            // are already known.
                            if (isLunchBreakByDefault == true) {
                                val cbLunch = findViewById<Switch?>(R.id.cbLunchFS)
                                cbLunch?.setVisibility(View.GONE)
                                lunch_eaten = true
                                if (start != null && end != null) {
                                    val view = findViewById<TextView?>(R.id.tvHoursFS_)
                                    view?.setText(calculateWorkTime())
                                }
                            } else {
                                // Without the default, the switch is shown again; whether it is
                                // enabled is still left to the 30-minute rules.
                                val cbLunch = findViewById<Switch?>(R.id.cbLunchFS)
                                cbLunch?.setVisibility(View.VISIBLE)
                            }
                        }
                    }

                    // 401 means the token was refused, so the login screen opens on top. Any error
                    // type also closes the loader, which may not be showing.
                    override fun onError(t: Throwable, errorType: Int) {
                        if (errorType == 401) {
                            val intent: Intent? = Intent(activity, LoginActivity::class.java)
                            activity.startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )

    }


    /**
     * Registers the stored push token for this employee with the platform set to android. A
     * "push_token_updated" message only writes a log line, and a 401 opens the login screen.
     */
    private fun deviceTokenUpdateApi() {
        val activity: Activity = this@HomeActivity
        val client: RestClient = RestClient(activity)
        val mainObject = JSONObject()
        // The empty-string prefix turns a null id or token into the text "null" rather than a JSON
        // null.
        mainObject.put("userId", "" + Controller.CurrentUser.getEmployeeId(activity))
        mainObject.put("pushToken", "" + Controller.CurrentUser.getFCMTOKEN(activity))
        mainObject.put("platform", "android")
        val headers: HashMap<String?, String?> = HashMap<String?, String?>()
        headers.put("Content-Type", "application/json")
        headers.put(
            "Authorization",
            "" + Controller.CurrentUser.getAuthToken(activity)
        )
        client.post(
            "users/updatePushToken",
            headers,
            mainObject.toString(),
            RestCallback(
                activity, LoginModel::class.java,
                object : OnResponseListener<LoginModel> {
                    override fun onSuccess(body: LoginModel) {
                        if (body.message.contentEquals("push_token_updated", true)) {
                            Log.e("push_token_updated", "push_token_updated")
                        }
                    }

                    override fun onError(t: Throwable, errorType: Int) {
                        if (errorType == 401) {
                            val intent: Intent? = Intent(activity, LoginActivity::class.java)
                            activity.startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )

    }

    /**
     * Posts the stored email, employee id and password to tokens/acquire without an Authorization
     * header. On a "user_is_valid" message, compared without case, it stores the returned access
     * token after the prefix shown and only then runs getUserDetailsAPI and deviceTokenUpdateApi,
     * which both send that header. Any other message keeps the previous token and makes neither
     * call.
     */
    private fun AccessToken() {
        val activity: Activity = this@HomeActivity
        val client: RestClient = RestClient(activity)
        val mainObject = JSONObject()
        mainObject.put("emailAddress", Controller.CurrentUser.getEmailId(activity))
        mainObject.put("userId", Controller.CurrentUser.getEmployeeId(activity))
        mainObject.put("password", Controller.CurrentUser.getPassword(activity))
        val headers: HashMap<String?, String?> = HashMap<String?, String?>()
        headers.put("Content-Type", "application/json")
        client.post(
            "tokens/acquire",
            headers,
            mainObject.toString(),
            RestCallback(
                activity, LoginModel::class.java,
                object : OnResponseListener<LoginModel> {
                    override fun onSuccess(body: LoginModel) {
                        if (body.message.contentEquals("user_is_valid", true)) {
                            // The stored value is used unchanged as the Authorization header by
                            // every later request in this class.
                            Controller.CurrentUser.setAuthToken(
                                activity, "Barear "
                                        + body.accessToken
                            )
                            getUserDetailsAPI()
                            deviceTokenUpdateApi()
                        }
                    }

                    override fun onError(t: Throwable, errorType: Int) {
                        if (errorType == 401) {
                            val intent: Intent? = Intent(activity, LoginActivity::class.java)
                            activity.startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )

    }

    /**
     * setData runs only when all four permissions are granted and both Play services and the
     * location providers are available. Otherwise the screen keeps its last state until a later
     * resume.
     */
    override fun onResume() {
        super.onResume()

        if (request_permission() && checkMapServices()) {
            // All good
            setData()
        }
    }

    // Set Data
    private fun setData() {
        // Rebuilds the screen from the stored timesheet if there is one, else from start_s and
        // finish_s held in memory.
        timesheetModel = AppHelper.getTimeSheetData(this)
        if (timesheetModel != null) {
            // The four leave types put the screen into a leave mode. Any other value, including
            // "None", is treated as a working day restored from the stored times.
            if ("Sick".equals(
                    timesheetModel!!.leaveType,
                    ignoreCase = true
                ) || "Public Holiday".equals(
                    timesheetModel!!.leaveType,
                    ignoreCase = true
                ) || "Annual".equals(
                    timesheetModel!!.leaveType,
                    ignoreCase = true
                ) || "Without Pay".equals(
                    timesheetModel!!.leaveType,
                    ignoreCase = true
                )
            ) {
                // Sick, Annual and Without Pay all use sick mode; SickMode then picks the radio
                // that matches the stored leave type.
                if ("Sick".equals(
                        timesheetModel!!.leaveType,
                        ignoreCase = true
                    ) || "Annual".equals(
                        timesheetModel!!.leaveType,
                        ignoreCase = true
                    ) || "Without Pay".equals(timesheetModel!!.leaveType, ignoreCase = true)
                ) {
                    // Checking a switch that is off runs SickMode through its listener.
                    if (findViewById<Switch?>(R.id.sick)?.isChecked == true) SickMode()
                    val sick = findViewById<Switch?>(R.id.sick)
                    sick?.setChecked(true)
                }
                // HolidayMode runs before the switch is checked. If the switch was off, checking
                // it fires its listener, which runs HolidayMode again and hides the leave-type
                // group.
                if ("Public Holiday".equals(
                        timesheetModel!!.leaveType,
                        ignoreCase = true
                    )
                ) {
                    HolidayMode()
                    val holiday = findViewById<Switch?>(R.id.holiday)
                    holiday?.setChecked(true)
                }
                val notes = findViewById<TextInputEditText?>(R.id.notes)
                notes?.setText(if (timesheetModel != null) timesheetModel!!.notes else null)
            } else {
                // The start label shows the stored start whenever one exists, even if a different
                // start was picked in this session.
                if (timesheetModel!!.startTimeDetails != null && timesheetModel!!.startTimeDetails!!
                        .startTime != null) {
                    val view = findViewById<TextView?>(R.id.tvTimeSignedIn)
                    view?.setText(
                        timesheetModel!!.startTimeDetails!!
                            .startTime
                    )
                }
                if (timesheetModel!!.endTimeDetails != null && timesheetModel!!.endTimeDetails!!
                        .endTime != null
                ) {
                    // An end time of "0" is the stored marker for no end yet. The label shows End
                    // unless a finish was already picked in this session.
                    if ("0".equals(
                            timesheetModel!!.endTimeDetails!!.endTime,
                            ignoreCase = true
                        ) && finish_s == null
                    ) {
                        val view = findViewById<TextView?>(R.id.tvTimeSignedOff)
                        view?.setText("End")
                    }
                }
                val notes = findViewById<TextInputEditText?>(R.id.notes)
                notes?.setText(timesheetModel!!.notes)

                // Stored times fill start_s and finish_s only when these are empty, so times
                // picked in this session take priority over the stored ones.
                if (start_s == null || start_s!!.length == 0) {
                    try {
                        start_s = timesheetModel?.startTimeDetails?.startTime
                        // A null stored start makes !! throw, and the catch turns this into start
                        // = null, which leaves in and flag unchanged.
                        start = AppHelper.getDateObj(start_s!!)
                    } catch (e: Exception) {
                        start = null
                        e.printStackTrace()
                    }
                    if (start != null) {
                        `in` = true
                        flag = FLAG_START_TIME
                    }
                }
                if (finish_s == null || finish_s!!.length == 0) {
                    try {
                        // A stored "0" clears both the text and the date, so out stays false and
                        // the end is treated as not chosen.
                        if ("0".equals(
                                timesheetModel?.endTimeDetails?.endTime,
                                ignoreCase = true
                            )
                        ) {
                            finish_s = null
                            end = null
                        } else {
                            finish_s = timesheetModel?.endTimeDetails?.endTime
                            end = AppHelper.getDateObj(finish_s!!)
                        }
                    } catch (e: Exception) {
                        end = null
                        e.printStackTrace()
                    }
                    if (end != null) {
                        out = true
                        // With both times stored, flag ends as FLAG_END_TIME because the end block
                        // runs after the start block.
                        flag = FLAG_END_TIME
                    }
                }

                // A stored lunch break checks and enables the switch however long the day has run.
                if (timesheetModel!!.isLunchBreak == true) {
                    val cbLunch = findViewById<Switch?>(R.id.cbLunchFS)
                    cbLunch?.setChecked(true)
                    findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                    findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                    lunch_eaten = true
                }
                // With both times known, the hours are shown. With only a start, the switch is
                // enabled at 30 minutes, or a countdown is started to enable it then.
                if (`in` && out) {
                    findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                    findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                    val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                    tv?.setText(calculateWorkTime())
                    if (lunch_eaten) {
                        val cbLunch = findViewById<Switch?>(R.id.cbLunchFS)
                        cbLunch?.setChecked(true)
                    }
                } else if (`in`) {
                    if (timesheetModel!!.startTimeDetails != null && timesheetModel!!.startTimeDetails!!
                            .startTime != null
                    ) {
                        if (visibleLunchBreak(timesheetModel!!.startTimeDetails!!.startTime)) {
                            findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                            findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                        } else {
                            // TimeDifference gives, as text, the milliseconds left until 30
                            // minutes after the start. Example: start 09:00 AM and now 09:12 AM
                            // gives "1080000", an 18-minute countdown.
                            startTimer(
                                TimeDifference(
                                    if (timesheetModel!!.startTimeDetails != null) timesheetModel!!.startTimeDetails!!
                                        .startTime else null
                                )!!.toLong()
                            )
                        }
                    }
                }
            }
        } else {
            // Nothing is stored, so in and out are rebuilt from the in-memory text, and the labels
            // fall back to Start and End.
            `in` = false
            out = `in`
            if (start_s != null && start_s!!.length > 0) {
                `in` = true
                val view = findViewById<TextView?>(R.id.tvTimeSignedIn)
                view?.setText(start_s)
            } else {
                val view = findViewById<TextView?>(R.id.tvTimeSignedIn)
                view?.setText("Start")
            }

            if (finish_s != null && finish_s!!.length > 0) {
                out = true
                val view = findViewById<TextView?>(R.id.tvTimeSignedOff)
                view?.setText(finish_s)
            } else {
                val view = findViewById<TextView?>(R.id.tvTimeSignedOff)
                view?.setText("End")
            }

            if (`in` && out) {
                findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                val view = findViewById<TextView>(R.id.tvHoursFS_)
                view.setText(calculateWorkTime())
                if (lunch_eaten) {
                    findViewById<Switch?>(R.id.cbLunchFS)?.setChecked(true)
                }
            } else if (`in`) {
                // Same 30-minute rule as the stored branch, but using the in-memory start text,
                // and a lunch already taken re-checks the switch.
                if (visibleLunchBreak(start_s)) {
                    findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                    findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                    if (lunch_eaten) {
                        findViewById<Switch?>(R.id.cbLunchFS)?.setChecked(true)
                    }
                } else {
                    startTimer(TimeDifference(start_s)!!.toLong())
                }
            }
            // With nothing stored, the day is a working day, so both leave switches are cleared.
            // Unchecking one that was on fires its listener and so WorkingDayMode, which calls
            // setData again with both switches now off.
            findViewById<Switch?>(R.id.sick)?.setChecked(false)
            findViewById<Switch?>(R.id.holiday)?.setChecked(false)
        }
    }

    // Setup
    fun Setup() {
        // Shows today's date and attaches every listener. Sign-in and sign-off taps re-check the
        // permissions and location services before asking GetCurrentLocation for a position.
        // Sign-off also needs a start label that is neither empty nor "Start".
        val tvWEnd = findViewById<TextView?>(R.id.tvWEnd)
        tvWEnd?.setText(getCurrentDate())
        // Functionality
        val ivProfile = findViewById<ImageView?>(R.id.ivProfile)
        ivProfile?.setOnClickListener(View.OnClickListener { v: View? ->
            startActivity(
                Intent(
                    this, ProfileActivity::class.java
                )
            )
        })
        val ivCalender = findViewById<ImageView?>(R.id.ivCalender)
        ivCalender?.setOnClickListener(View.OnClickListener { v: View? ->
            val intent = Intent(this, CalenderActivity::class.java)
            // Clear-top removes any screens above an existing CalenderActivity in the task instead
            // of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        })

        val btSignIn = findViewById<ImageButton?>(R.id.btSignIn)
        // The image button and the start label do the same thing, so either one begins a start.
        btSignIn?.setOnClickListener(View.OnClickListener { v: View? ->
            if (request_permission() && checkMapServices()) GetCurrentLocation(this, StartLocationListener(this))
        })

        val btSignOff = findViewById<ImageButton?>(R.id.btSignOff)
        btSignOff?.setOnClickListener(View.OnClickListener { v: View? ->
            if (findViewById<TextView?>(R.id.tvTimeSignedIn) != null && findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString().length != 0 && !"start".equals(
                    findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString(),
                    ignoreCase = true
                )
            ) {
                if (request_permission() && checkMapServices()) GetCurrentLocation(this, EndLocationListener(this))
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        })

        val tvTimeSignedIn = findViewById<TextView?>(R.id.tvTimeSignedIn)
        tvTimeSignedIn?.setOnClickListener(View.OnClickListener { v: View? ->
            if (request_permission() && checkMapServices()) GetCurrentLocation(this, StartLocationListener(this))
        })

        val tvTimeSignedOff = findViewById<TextView?>(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.setOnClickListener(View.OnClickListener { v: View? ->
            if (findViewById<TextView?>(R.id.tvTimeSignedIn) != null && findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString().length != 0 && !"start".equals(
                    findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString(),
                    ignoreCase = true
                )
            ) {
                if (request_permission() && checkMapServices()) GetCurrentLocation(this, EndLocationListener(this))
            } else {
                ToastMessage.showMessage(this, "Please select start time...")
            }
        })

        val btConfirm = findViewById<Button?>(R.id.btConfirm)
        // Every submit goes through setTimeSheetData, which may send nothing and only show a
        // toast.
        btConfirm?.setOnClickListener(View.OnClickListener { v: View? -> this.setTimeSheetData() })

        val holiday = findViewById<Switch?>(R.id.holiday)
        // Holiday on runs HolidayMode and holiday off runs WorkingDayMode. Either way the
        // leave-type group is hidden, since only sick mode uses it.
        holiday?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) HolidayMode() else WorkingDayMode()
            val group = findViewById<SegmentedGroup?>(R.id.segmented2)
            group?.setVisibility(View.GONE)
        })

        val sick = findViewById<Switch?>(R.id.sick)
        // Sick on shows the leave-type group and the instruction dialog through SickMode, and sick
        // off restores a working day.
        sick?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) SickMode() else WorkingDayMode()
        })
    }


    // Timer
    private fun startTimer(time: Long) {
        // Counts down the given milliseconds with one-second ticks that do nothing. At the end it
        // enables and undims the lunch switch. The new timer is stored in the field so that later
        // time changes, leave modes and onPause can stop it.
        timer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // On Finish
                // Buttons
                findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
            }
        }
        if (timer != null) timer!!.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes this screen directly and consumes the key, so nothing else handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Turns the picker's 24-hour value into 12-hour text: 0 becomes 12 AM, 12 stays 12 PM, 13
        // to 23 lose 12 and take PM, and 1 to 11 keep AM. Example: 14:05 gives "02:05 PM".
        var hour: Int = hourOfDay
        var amPm = "AM"
        if (hour == 0) {
            hour = 12
        } else if (hour > 12) {
            hour -= 12
            amPm = "PM"
        } else if (hour == 12) {
            amPm = "PM"
        }

        // Start side. The two parses only check that today's date followed by each time text
        // parses as dd/MM/yyyy hh:mm a. Their results are discarded, and a failure jumps to the
        // catch, so nothing below runs and in keeps its old value.
        if (selectingTime == FLAG_START_TIME) {
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            try {
                if (out) {
                    start_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, amPm)
                    sdf.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + start_s)
                    sdf.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + finish_s)
                }
                start_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, amPm)
                val view = findViewById<TextView?>(R.id.tvTimeSignedIn)
                view?.setText(start_s)

                flag = FLAG_START_TIME

                // start is set before any lunch decision, since isTotalTimeMoreThan30mins reads
                // it.
                start = AppHelper.getDateObj(start_s!!)
                // A new start voids the running countdown, which is rebuilt below if the new start
                // is less than 30 minutes old.
                if (timer != null) {
                    timer!!.cancel()
                    timer = null
                }
                if (timesheetModel != null) {
                    // As used in this file, the arguments are location, actual time, end time and
                    // start time. The location is the new fix's; actual time stays blank until a
                    // submit fills it.
                    timesheetModel!!.startTimeDetails =
                        TimeDetailsModel(
                            LocationModel(sLatlong?.let { "${it.latitude},${it.longitude}" } ?: "", sAddress ?: ""),
                            "",
                            "",
                            findViewById<TextView>(R.id.tvTimeSignedIn).getText().toString()
                        )
                    // With an end set, a span of 30 minutes or more only refreshes the hours. A
                    // shorter one clears the switch and lunch_eaten before recomputing, and the
                    // out block further down then runs as well and sets isLunchBreak to false.
                    if (out) {
                        if (isTotalTimeMoreThan30mins()) {
                            val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                            tv?.setText(calculateWorkTime())
                        } else {
                            lunch_eaten = false
                            if (timesheetModel != null) timesheetModel!!.isLunchBreak = true

                            val s = findViewById<Switch?>(R.id.cbLunchFS)
                            s?.setChecked(false)

                            val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                            tv?.setText(calculateWorkTime())
                        }
                    } else {
                        // No end yet. While less than 30 minutes have passed since the new start,
                        // the switch is disabled and a countdown runs to the 30-minute mark;
                        // otherwise it is enabled at once.
                        if (!visibleLunchBreak(timesheetModel!!.startTimeDetails!!.startTime)) {
                            val s = findViewById<Switch?>(R.id.cbLunchFS)
                            s?.setChecked(false)
                            findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(false)
                            findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(0.5f)
                            startTimer(TimeDifference(timesheetModel!!.startTimeDetails!!.startTime)!!.toLong())
                            if (timesheetModel != null) timesheetModel!!.isLunchBreak = true
                        } else {
                            findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                            findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                        }
                    }
                } else {
                    // Without a stored model, the same 30-minute rule uses start_s directly.
                    if (!visibleLunchBreak(start_s)) {
                        findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(false)
                        findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(0.5f)
                        startTimer(TimeDifference(start_s)!!.toLong())
                    } else {
                        findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                        findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
                    }
                }

                // Runs in both the stored and unstored cases. In the short case it leaves
                // isLunchBreak false and the hours without the deduction.
                if (out) {
                    if (isTotalTimeMoreThan30mins()) {
                        val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                        tv?.setText(calculateWorkTime())
                    } else {
                        lunch_eaten = false
                        if (timesheetModel != null) timesheetModel!!.isLunchBreak = false

                        val s = findViewById<Switch?>(R.id.cbLunchFS)
                        s?.setChecked(false)

                        val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                        tv?.setText(calculateWorkTime())
                    }
                }
                // in is set last, so a parse failure above leaves it unchanged.
                `in` = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (selectingTime == FLAG_END_TIME) {
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            try {
                // End side. It mirrors the start: a check parse when a start exists, then finish_s
                // and end are stored, the countdown is stopped and the 30-minute lunch rule is
                // applied.
                if (`in`) {
                    finish_s =
                        String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, amPm)
                    sdf.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + start_s)
                    sdf.parse(SimpleDateFormat("dd/MM/yyyy").format(Date()) + " " + finish_s)
                }
                finish_s = String.format(Locale.getDefault(), "%02d:%02d %s", hour, minute, amPm)
                val view = findViewById<TextView?>(R.id.tvTimeSignedOff)
                view?.setText(finish_s)

                if (timer != null) {
                    timer!!.cancel()
                    timer = null
                }

                flag = FLAG_END_TIME

                end = AppHelper.getDateObj(finish_s!!)
                if (`in`) {
                    // Example: a start of 09:00 AM with an end of 09:20 AM is under 30 minutes, so
                    // lunch is cleared and the label shows 0 hours 20 min.
                    if (isTotalTimeMoreThan30mins()) {
                        val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                        tv?.setText(calculateWorkTime())
                    } else {
                        lunch_eaten = false
                        if (timesheetModel != null) timesheetModel!!.isLunchBreak = false

                        val s = findViewById<Switch?>(R.id.cbLunchFS)
                        s?.setChecked(false)

                        val tv = findViewById<TextView?>(R.id.tvHoursFS_)
                        tv?.setText(calculateWorkTime())
                    }
                }
                // out is set last, so a parse failure above leaves it unchanged.
                out = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // After either side, a span of at least 30 minutes allows the lunch switch and a shorter
        // one disables and dims it. Example: 09:00 AM to 09:29 AM disables it, while 09:00 AM to
        // 09:30 AM enables it.
        if (`in` && out) {
            if (isTotalTimeMoreThan30mins()) {
                findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
                findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
            } else {
                findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(false)
                findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(0.5f)
            }
        }
    }

    /**
     * Compares end against start and returns AFTER (1) when end is later, BEFORE (2) when end is
     * earlier, and EQUAL (0) when they match.
     */
    fun isTimeAfter(startTime: Date?, endTime: Date): Int {
        if (endTime.after(startTime)) {
            return AFTER
        } else if (endTime.before(startTime)) {
            return BEFORE
        } else {
            return EQUAL
        }
    }

    // Calculate work hours
    fun calculateWorkTime(): String {
        // Returns the span from start to end as "H hours M min" and stores it in seconds in
        // rawWorkingHours and workingHours. Both dates must be set for the subtraction.
        if (start != null || end != null) {
            var difference = end!!.time - start!!.time
            println(
                "kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk: \nEnd : " + end!!.time + "\nStart : " + start!!.time + "\nMillis : " + difference
            )
            // An end earlier than the start is taken as the next day. Example: 10:00 PM to 06:00
            // AM is -16 hours plus 24, which gives 8 hours 0 min.
            if (end!!.time < start!!.time) {
                difference += 24 * (60 * 60 * 1000).toLong()
            }
            rawWorkingHours = difference / 1000
            workingHours = rawWorkingHours
            // Lunch removes 1,800,000 ms before the split. Example: 09:00 AM to 05:30 PM is
            // 30,600,000 ms, which less lunch is 28,800,000 ms, stored as 28,800 seconds and shown
            // as 8 hours 0 min.
            if (lunch_eaten) {
                difference -= (60 * 30 * 1000).toLong()
                workingHours = difference / 1000
                rawWorkingHours = workingHours
            }

            // Whole hours come from integer division and minutes are the remainder modulo 60, so
            // seconds are dropped.
            val hours = (difference / (60 * 60 * 1000)).toInt()
            val min = (difference / (60 * 1000)).toInt() % 60
            println("iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii  " + rawWorkingHours)
            return "$hours hours $min min"
        } else {
            return "0 hours 0 min"
        }
    }

    /**
     * True when end is at least 30 minutes after start, with the same next-day wrap. The test is
     * against 1,799,999 ms, so exactly 30 minutes counts. Equal times give 0 and false, and an
     * absent date gives false.
     */
    fun isTotalTimeMoreThan30mins(): Boolean {
        if (start != null && end != null) {
            var difference = end!!.time - start!!.time
            if (end!!.time < start!!.time) {
                difference += 24 * (60 * 60 * 1000).toLong()
            }
            return difference > (60 * 30 * 1000 - 1).toLong()
        }

        return false
    }


    /**
     * Compares the start text with the current time reduced to hh:mm a, both parsed by
     * AppHelper.getDateObj, and is true once 30 minutes or more have passed. No next-day wrap is
     * applied, so a start later on the clock than now gives a negative span and false. startTime
     * must be non-null because of !!.
     */
    private fun visibleLunchBreak(startTime: String?): Boolean {
        val sdf = SimpleDateFormat("hh:mm a")

        val d1 = AppHelper.getDateObj(startTime!!)
        val d2 = AppHelper.getDateObj(sdf.format(Date()))
        return d1 != null && d2 != null && ((d2.getTime() - d1.getTime())
                > (60 * 30 * 1000 - 1))
    }

    // Timer
    fun TimeDifference(startTime: String?): String? {
        // Initialize Format
        val sdf = SimpleDateFormat("hh:mm a")
        // Returns, as text, the milliseconds left until 30 minutes after startTime. Both times are
        // parsed as hh:mm a, so only the clock matters. Days and hours are taken off the
        // difference, which leaves whole minutes. diffDays is then reused for 30 minus those
        // minutes, multiplied by 60 to give seconds, and "000" is appended to make milliseconds. A
        // parse failure returns null.
        try {
            val startDateTime = sdf.parse(startTime)

            // Get Current Time
            val currentDateTime = sdf.parse(sdf.format(Date()))

            // Difference
            val diff = currentDateTime.getTime() - startDateTime.getTime()

            var diffDays = (diff / (24 * 60 * 60 * 1000)).toInt()
            var difference: Int = (diff - diffDays * (24 * 60 * 60 * 1000)).toInt()
            val diffHours = (difference / (60 * 60 * 1000)).toInt()

            difference = (difference - diffHours * (60 * 60 * 1000)).toInt()
            val diffMinutes = (difference / (60 * 1000)).toInt()

            // Only the minutes part counts, so a difference of 1 hour 5 minutes would also give 25
            // minutes left. The callers here call it only after visibleLunchBreak has returned
            // false.
            diffDays = 30 - diffMinutes
            difference = diffDays * 60

            // Example: 12 minutes elapsed gives (30 - 12) × 60 = 1080, returned as "1080000".
            return difference.toString() + "000"
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Re-enables the time controls and both leave switches, hides the leave-type group, and
     * restores any in-memory start and finish text and the hours. It then calls setData, so the
     * stored data sets the final state.
     */
    fun WorkingDayMode() {
        val btSignIn = findViewById<ImageButton?>(R.id.btSignIn)
        btSignIn?.setEnabled(true)
        val btSignOff = findViewById<ImageButton?>(R.id.btSignOff)
        btSignOff?.setEnabled(true)
        val tvTimeSignedIn = findViewById<TextView?>(R.id.tvTimeSignedIn)
        tvTimeSignedIn?.setEnabled(true)
        val tvTimeSignedOff = findViewById<TextView?>(R.id.tvTimeSignedOff)
        tvTimeSignedOff?.setEnabled(true)

        val group = findViewById<SegmentedGroup?>(R.id.segmented2)
        group?.setVisibility(View.GONE)

        val sick = findViewById<Switch?>(R.id.sick)
        sick?.setEnabled(true)
        val holiday = findViewById<Switch?>(R.id.holiday)
        holiday?.setEnabled(true)

        if (start_s != null && start_s!!.length > 0) {
            `in` = true
            val view = findViewById<TextView?>(R.id.tvTimeSignedIn)
            view?.setText(start_s)
        }
        if (finish_s != null && finish_s!!.length > 0) {
            out = true
            val view = findViewById<TextView?>(R.id.tvTimeSignedOff)
            view?.setText(finish_s)
            val tvHours = findViewById<TextView?>(R.id.tvHoursFS_)
            if (tvHours != null) {
                tvHours.setText(calculateWorkTime())
            }
            findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(true)
            findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(1.0f)
        }
        setData()
    }

    /**
     * Schedules one inexact weekly alarm per notification entry, each sending a broadcast to
     * NotificationReceiver. Each entry needs a day number for Calendar.DAY_OF_WEEK and a time as
     * "hour:minute" in 24-hour form. A null list throws through !!, and an empty one schedules
     * nothing.
     */
    fun myAlarm(notificaitonList: ArrayList<NotificationsModel>?) {
        if (notificaitonList!!.size > 0) {
            var i = 0
            val notificaitonListlen = notificaitonList.size
            do {
                val intent: Intent?
                val pendingIntent: PendingIntent?
                val am: AlarmManager?
                val calendar = Calendar.getInstance()

                // Setting DAY_OF_WEEK moves within the current calendar week; a first trigger that
                // is not after now moves on by one week. Seconds and milliseconds keep the current
                // clock values. Example: day "2" and time "08:30" give the next Monday 08:30.
                calendar.set(Calendar.DAY_OF_WEEK, notificaitonList.get(i)!!.day!!.toInt())

                // The part before the colon is the hour of the day and the part after it is the
                // minute, so a time without a colon throws when index 1 is read.
                calendar.set(Calendar.HOUR_OF_DAY, notificaitonList.get(i)!!.time!!.split(":")
                    .get(0)!!.toInt())
                calendar.set(
                    Calendar.MINUTE,
                    notificaitonList.get(i)!!.time!!.split(":").get(1).toInt()
                )
                if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1)
                intent = Intent(getApplicationContext(), NotificationReceiver::class.java)
                // a distinct request code per entry keeps each weekly alarm from replacing the previous one
                pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    i,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                am = getSystemService(ALARM_SERVICE) as AlarmManager
                // RTC alarms do not wake the device, and the repeat interval is seven days.
                // Setting an alarm for a matching PendingIntent replaces the earlier one, so
                // reloading the user details replaces the alarm at each index rather than adding
                // another.
                am.setInexactRepeating(
                    AlarmManager.RTC,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7,
                    pendingIntent
                )
                i++
            } while (i < notificaitonListlen)
        }
    }


    // Holiday Mode
    fun HolidayMode() {
        // Locks the day as a public holiday. The time controls are disabled and cleared, the lunch
        // switch is turned off, sick is unchecked and disabled, and holiday is checked. The leave
        // type is recorded on the model if one exists, and the countdown is stopped.
        findViewById<ImageButton?>(R.id.btSignIn)?.setEnabled(false)
        findViewById<ImageButton?>(R.id.btSignOff)?.setEnabled(false)
        findViewById<TextView?>(R.id.tvTimeSignedIn)?.setEnabled(false)
        findViewById<TextView?>(R.id.tvTimeSignedOff)?.setEnabled(false)

        findViewById<TextView?>(R.id.tvTimeSignedIn)?.setText("")

        findViewById<TextView?>(R.id.tvTimeSignedOff)?.setText("")

        findViewById<TextView?>(R.id.tvHoursFS_)?.setText("")

        findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(false)
        findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(0.5f)
        findViewById<Switch?>(R.id.cbLunchFS)?.setChecked(false)

        // Unchecking sick runs its listener, and so WorkingDayMode, only when sick was on; the
        // next line then disables it again.
        findViewById<Switch?>(R.id.sick)?.setChecked(false)
        findViewById<Switch?>(R.id.sick)?.setEnabled(false)
        findViewById<Switch?>(R.id.holiday)?.setChecked(true)

        if (timesheetModel != null) timesheetModel!!.leaveType = "Public Holiday"
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    // Sick Mode
    fun SickMode() {
        // Locks the time controls as HolidayMode does, but shows the leave-type group. Holiday is
        // disabled but not unchecked.
        findViewById<ImageButton?>(R.id.btSignIn)?.setEnabled(false)
        findViewById<ImageButton?>(R.id.btSignOff)?.setEnabled(false)

        findViewById<TextView?>(R.id.tvTimeSignedIn)?.setEnabled(false)
        findViewById<TextView?>(R.id.tvTimeSignedOff)?.setEnabled(false)

        findViewById<TextView?>(R.id.tvTimeSignedIn)?.setText("")
        findViewById<TextView?>(R.id.tvTimeSignedOff)?.setText("")
        findViewById<TextView?>(R.id.tvHoursFS_)?.setText("")

        findViewById<Switch?>(R.id.cbLunchFS)?.setEnabled(false)
        findViewById<Switch?>(R.id.cbLunchFS)?.setAlpha(0.5f)
        findViewById<Switch?>(R.id.cbLunchFS)?.setChecked(false)

        findViewById<Switch?>(R.id.holiday)?.setEnabled(false)

        val segment = findViewById<SegmentedGroup?>(R.id.segmented2)
        segment?.setVisibility(View.VISIBLE)

        // Sick leave is the default choice, and the checks below replace it with the radio that
        // matches the stored leave type.
        val radio = findViewById<RadioButton?>(R.id.sickleave)
        radio?.setChecked(true)

        if ("Sick".equals(timesheetModel?.leaveType, ignoreCase = true)) {
            findViewById<RadioButton?>(R.id.sickleave)?.setChecked(true)
        }
        if ("Annual".equals(timesheetModel?.leaveType, ignoreCase = true)) {
            findViewById<RadioButton?>(R.id.annual)?.setChecked(true)
        }
        if ("Without Pay".equals(timesheetModel?.leaveType, ignoreCase = true)) {
            findViewById<RadioButton?>(R.id.withoutpay)?.setChecked(true)
        }

        // The instruction dialog appears every time sick mode is entered, including when setData
        // restores a stored leave day.
        showInstructionDialog(
            this@HomeActivity,
            Controller.CurrentUser.getEmployerPhoneNumber(this@HomeActivity).toString()
        )
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /// Check permission
    private fun request_permission(): Boolean {
        // Returns true only when storage read and write and fine and coarse location are all
        // granted, or on versions before runtime permissions. Otherwise it asks for all four and
        // returns false, and the answer arrives in onRequestPermissionsResult under
        // PERMISSIONS_REQUEST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                // The result of this call is not used here. Every caller in this class calls
                // checkMapServices again after a true result.
                checkMapServices()
                return true
            }
            ActivityCompat.requestPermissions(
                this@HomeActivity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                PERMISSIONS_REQUEST
            )
            return false
        } else {
            checkMapServices()
            return true
        }
    }

    /**
     * True only when Play services are available and both location providers are on. Disabled
     * providers bring up the GPS prompt and give false.
     */
    private fun checkMapServices(): Boolean {
        if (isServicesOK()) {
            if (!isMapsEnabled()) {
                buildAlertMessageNoGps()
                return false
            }
            return true
        }
        return false
    }

    /**
     * Shows a prompt that cannot be cancelled and has only a Yes button. Yes opens the location
     * settings for a result, which onActivityResult handles by restarting this screen.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("This application requires GPS to work properly, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                DialogInterface.OnClickListener { dialog, id ->
                    val enableGpsIntent =
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(enableGpsIntent, StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS)
                })

        val alert = builder.create()
        alert.show()
    }

    /**
     * Both the GPS and the network provider must be enabled; either one turned off counts as
     * disabled.
     */
    fun isMapsEnabled(): Boolean {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val isGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return isGPS && isNetwork
    }

    /**
     * Returns true only for SUCCESS. A problem the user can resolve shows Play services' own error
     * dialog, and any other problem shows a toast; both cases return false.
     */
    fun isServicesOK(): Boolean {
        Log.d(TAG, "isServicesOK: checking google services version")

        val available: Int = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this@HomeActivity)
        if (available == ConnectionResult.SUCCESS) {
            //everything is fine and the user can make map requests
            Log.d(TAG, "isServicesOK: Google Play Services is working")
            return true
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            //an error occured but we can resolve it
            Log.d(TAG, "isServicesOK: an error occured but we can fix it")
            val dialog: Dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this@HomeActivity, available, StopWatch.ERROR_DIALOG_REQUEST)
            dialog.show()
        } else {
            Toast.makeText(this@HomeActivity, "You can't make map requests", Toast.LENGTH_SHORT)
                .show()
        }
        return false
    }

    /**
     * When every permission is granted, it re-checks the location services and reruns Setup, which
     * reattaches all listeners. setData is not called here. Any permission still denied shows a
     * toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                if (ContextCompat.checkSelfPermission(
                        this@HomeActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this@HomeActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this@HomeActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this@HomeActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    checkMapServices()
                    Setup()
                } else {
                    ToastMessage.showMessage(
                        this@HomeActivity,
                        "Permission denied. please enable permission.."
                    )
                }
            }
        }
    }

    /**
     * Returning from the location settings starts a fresh copy of this activity and finishes the
     * current one, so onCreate and the token request run again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: called.")
        when (requestCode) {
            StopWatch.PERMISSIONS_REQUEST_ENABLE_GPS -> {
                startActivity(Intent(this, HomeActivity::class.java))
                finish() // Kill it
            }
        }
    }

    /**
     * Builds the day from the screen and sends it. The leave type comes from the holiday switch,
     * then the sick switch and its radio, else "None"; lunch and notes come from the setting or
     * the switch. The time details are then rebuilt for a leave day, a start only
     * (FLAG_START_TIME), or a start and end (flag -1 or FLAG_END_TIME); the last case returns
     * early with a toast when either time is absent.
     */
    private fun setTimeSheetData() {
        // An absent model is created here, so every later null check on it passes.
        if (timesheetModel == null) timesheetModel = TimesheetModel()
        val sdfNew: SimpleDateFormat? = SimpleDateFormat("yyyy-MM-dd")

        if (findViewById<Switch?>(R.id.holiday)?.isChecked==true) {
            if (timesheetModel != null) timesheetModel!!.leaveType = "Public Holiday"
        } else if (findViewById<Switch?>(R.id.sick)?.isChecked==true) {
            if (findViewById<RadioButton?>(R.id.sickleave)?.isChecked == true) {
                if (timesheetModel != null) timesheetModel!!.leaveType = "Sick"
            } else if (findViewById<RadioButton?>(R.id.annual)?.isChecked == true) {
                if (timesheetModel != null) timesheetModel!!.leaveType = "Annual"
            } else if (findViewById<RadioButton?>(R.id.withoutpay)?.isChecked == true) {
                if (timesheetModel != null) timesheetModel!!.leaveType = "Without Pay"
            } else {
                // Sick on with no radio checked sends "None", the same as a working day.
                if (timesheetModel != null) timesheetModel!!.leaveType = "None"
            }
        } else {
            if (timesheetModel != null) timesheetModel!!.leaveType = "None"
        }
        if (isLunchBreakByDefault == true) {
            if (timesheetModel != null) timesheetModel!!.isLunchBreak = true
        } else {
            // Without the lunch default, the switch state at the moment of submit is what gets
            // sent.
            if (timesheetModel != null) timesheetModel!!.isLunchBreak = findViewById<Switch?>(R.id.cbLunchFS)?.isChecked
        }
        if (timesheetModel != null) timesheetModel!!.notes =
            findViewById<TextInputEditText?>(R.id.notes)?.getText().toString()
        currentdate = sdfNew?.format(Date())
        var settimedetails = false
        // A leave day blanks both time details and always marks the day for sending.
        if (findViewById<Switch?>(R.id.holiday)?.isChecked == true
            || findViewById<Switch?>(R.id.sick)?.isChecked==true
        ) {
            if (timesheetModel != null) timesheetModel!!.endTimeDetails =
                TimeDetailsModel(
                    LocationModel("", ""), "", "", ""
                )
            if (timesheetModel != null) timesheetModel!!.startTimeDetails =
                TimeDetailsModel(
                    LocationModel("", ""), "", "", ""
                )
            settimedetails = true
        } else if (flag == FLAG_START_TIME) {
            // A start that already has a server id only blanks the end and marks the day for an
            // update.
            if (timesheetModel?.timesheetId != null && timesheetModel?.timesheetId?.isEmpty() != true) {
                timesheetModel?.endTimeDetails =
                    TimeDetailsModel(
                        LocationModel("", ""), "", "", ""
                    )
                settimedetails = true
            } else {
                timesheetModel?.endTimeDetails =
                    TimeDetailsModel(
                        LocationModel("", ""), "", "", ""
                    )
                timesheetModel?.startTimeDetails =
                    TimeDetailsModel(
                        LocationModel("", ""), "", "",
                        findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
                    )
                // an unchanged copy of the stored timesheet means only the start was saved before
                var changed = true
                val tempModel = AppHelper.getTimeSheetData(this)
                if (tempModel != null) {
                    // Gson's JSON for the two models is compared, so any changed field, such as
                    // the notes or the start label, counts as a change.
                    if (Gson().toJson(tempModel) == Gson().toJson(timesheetModel)) {
                        ToastMessage.showMessage(this, "Please select end time!!")
                        changed = false
                    }
                }
                if (changed) {
                    // The fix's location is attached; its address is empty when none was found.
                    if (sLatlong != null) {
                        timesheetModel?.startTimeDetails =
                            TimeDetailsModel(
                                LocationModel("" + sLatlong!!.latitude + "," + sLatlong!!.longitude,
                                    sAddress ?: ""),
                                "" + scTime,
                                "",
                                findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
                            )
                    }
                    timesheetModel?.endTimeDetails =
                        TimeDetailsModel(
                            LocationModel("", ""), "", "", ""
                        )
                    settimedetails = true
                }
            }
        } else if (flag == -1 || flag == FLAG_END_TIME) {
            // Both sides must be set. The end takes the picked label and ecTime. The start takes
            // scTime as its actual time when set, else the stored actual time.
            if (`in` && out) {
                timesheetModel?.endTimeDetails =
                    TimeDetailsModel(
                        LocationModel("", ""), "" + ecTime,
                        findViewById<TextView?>(R.id.tvTimeSignedOff)?.getText().toString(), ""
                    )
                // Both branches keep the stored start location's "lat,lng" text as it stands.
                if (scTime != null) { // old start time
                    timesheetModel?.startTimeDetails =
                        TimeDetailsModel(
                            LocationModel(
                                timesheetModel?.startTimeDetails?.location?.latlong,
                                timesheetModel?.startTimeDetails?.location?.address
                            ), scTime, "",
                            findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
                        )
                } else {
                    timesheetModel?.startTimeDetails =
                        TimeDetailsModel(
                            LocationModel(
                                timesheetModel?.startTimeDetails?.location?.latlong,
                                timesheetModel?.startTimeDetails?.location?.address
                            ),
                            timesheetModel?.startTimeDetails?.actualTime,
                            "",
                            findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
                        )
                }
                // An end picked in this session attaches the end position. With a stored day only
                // the end details change. With none stored, both positions are attached, so
                // sLatlong and eLatlong must both be set for the !! reads.
                if (flag == FLAG_END_TIME) {
                    if (AppHelper.getTimeSheetData(this) != null) {
                        timesheetModel?.endTimeDetails =
                            TimeDetailsModel(
                                LocationModel("" + eLatlong!!.latitude + "," + eLatlong!!.longitude,
                                    eAddress),
                                "" + ecTime, "", ""
                            )
                    } else {
                        timesheetModel?.endTimeDetails =
                            TimeDetailsModel(
                                LocationModel("" + eLatlong!!.latitude + "," + eLatlong!!.longitude,
                                    eAddress),
                                "" + ecTime,
                                findViewById<TextView>(R.id.tvTimeSignedOff).getText()
                                    .toString(),
                                ""
                            )
                        timesheetModel?.startTimeDetails =
                            TimeDetailsModel(
                                LocationModel("" + sLatlong!!.latitude + "," + sLatlong!!.longitude,
                                    sAddress),
                                "" + scTime,
                                "",
                                findViewById<TextView>(R.id.tvTimeSignedIn).getText()
                                    .toString()
                            )
                    }
                } else if (flag == -1) {
                    // Flag -1 here blanks both details, and settimedetails stays false, so no
                    // request follows.
                    timesheetModel?.endTimeDetails =
                        TimeDetailsModel(
                            LocationModel("", ""), "", "", ""
                        )
                    timesheetModel?.startTimeDetails =
                        TimeDetailsModel(
                            LocationModel("", ""), "", "", ""
                        )
                }
            } else {
                // Flag -1 asks for a start and the end flag asks for an end. Either way nothing is
                // sent.
                if (flag == -1) {
                    ToastMessage.showMessage(this, "Please select start time...")
                } else if (flag == FLAG_END_TIME) {
                    ToastMessage.showMessage(this, "Please select end time!!")
                }
                return
            }
        }
        // An empty method means nothing is sent. A flag of -1 sends only when settimedetails was
        // set, which only the leave-day branch does at that flag. The start flag needs
        // settimedetails. The end flag always sends, as an update when a timesheet id exists and
        // as a create otherwise.
        var method: String? = ""
        if (flag == -1 && settimedetails) {
            method = "POST"
        }
        if (flag == FLAG_START_TIME && settimedetails) {
            if (timesheetModel!!.timesheetId != null && !timesheetModel!!.timesheetId!!
                    .isEmpty()
            ) {
                method = "PUT"
            } else {
                method = "POST"
            }
        }
        if (flag == FLAG_END_TIME) {
            if (timesheetModel?.timesheetId != null && !timesheetModel?.timesheetId!!
                    .isEmpty()
            ) {
                method = "PUT"
            } else {
                method = "POST"
            }
        }
        // Create: sends the start and end details built from the labels plus scTime and ecTime,
        // the employee and employer ids, and today's date. Time details and isLunchBreak go only
        // with leaveType "None", and the end is left out while its label reads End. A leave day
        // therefore carries just the leave type, notes and isBillable.
        if (method == "POST") {
            val activity: Activity = this@HomeActivity
            val client: RestClient = RestClient(activity)
            // The loader stays up until the response or error callback closes it.
            Loader.shared?.showCustomDialog(activity, "")
            val mainObject = JSONObject()
            val startLocation = JSONObject()
            startLocation.put("latlong", timesheetModel?.startTimeDetails?.location?.latlong)
            startLocation.put("address", timesheetModel?.startTimeDetails?.location?.address)
            val startTimeDetails = JSONObject()
            startTimeDetails.put(
                "startTime",
                "" + findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
            )
            startTimeDetails.put("actualTime", scTime)
            startTimeDetails.put("location", startLocation)
            val endLocation = JSONObject()
            endLocation.put("latlong", timesheetModel?.endTimeDetails?.location?.latlong)
            endLocation.put("address", timesheetModel?.endTimeDetails?.location?.address)
            val endTimeDetails = JSONObject()
            endTimeDetails.put(
                "endTime",
                "" + findViewById<TextView?>(R.id.tvTimeSignedOff)?.getText().toString()
            )
            endTimeDetails.put("actualTime", ecTime)
            endTimeDetails.put("location", endLocation)
            mainObject.put("employeeId", Controller.CurrentUser.getEmployeeId(activity))
            mainObject.put("employerId", Controller.CurrentUser.getEmployerId(activity))
            mainObject.put("date", currentdate)
            if ("None".equals(timesheetModel?.leaveType, ignoreCase = true)) {
                mainObject.put("startTimeDetails", startTimeDetails)
                // String.valueOf of a null label gives "null", which is not "End", so the end
                // details would be included then.
                if (java.lang.String.valueOf(findViewById<TextView?>(R.id.tvTimeSignedOff)?.getText()) != "End") {
                    mainObject.put("endTimeDetails", endTimeDetails)
                }
                mainObject.put("isLunchBreak", timesheetModel?.isLunchBreak)
            }
            mainObject.put("leaveType", "" + timesheetModel?.leaveType)
            mainObject.put("notes", findViewById<TextInputEditText?>(R.id.notes)?.getText().toString())
            mainObject.put("isBillable", true)
            val headers: HashMap<String?, String?> = HashMap<String?, String?>()
            headers.put("Content-Type", "application/json")
            headers.put(
                "Authorization",
                "" + Controller.CurrentUser.getAuthToken(activity)
            )
            client.post(
                "timesheets/create",
                headers,
                mainObject.toString(),
                RestCallback(
                    activity, TimesheetModel::class.java,
                    object : OnResponseListener<TimesheetModel> {
                        override fun onSuccess(body: TimesheetModel) {
                            Loader.shared?.cancelCustomDialog()
                            // Any other message only closes the loader and leaves the screen and
                            // the stored day as they were.
                            if ("timesheet_created".equals(body.message, ignoreCase = true)) {
                                // After a start-only save, the returned id
                                // is kept and the model is stored, so the next submit of the day
                                // finds the id and goes out as an update. End and leave-day
                                // creates take the other branch, which clears the stored day.
                                if (flag == FLAG_START_TIME) {
                                    Toast.makeText(
                                        activity,
                                        "Timesheet Created Successfully",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                    if (timesheetModel != null) {
                                        timesheetModel!!.timesheetId = "" + body.timesheetId
                                    }
                                    AppHelper.setTimeSheetData(activity, timesheetModel)
                                    ToastMessage.showMessage(activity, "Start time has been saved.")
                                } else {
                                    // The confirm button is disabled so that the day cannot be
                                    // sent twice before the relaunch.
                                    val button = findViewById<Button?>(R.id.btConfirm)
                                    button?.setEnabled(false)
                                    AppHelper.removeTimeSheetData(activity)
                                    // The screen restarts itself with its own intent plus
                                    // ShowDialog, with no transition animations, so that onCreate
                                    // shows the success dialog.
                                    finish() //finishing activity
                                    overridePendingTransition(0, 0)
                                    val intent = getIntent()
                                    intent.putExtra("ShowDialog", true)
                                    startActivity(intent)
                                    overridePendingTransition(0, 0)
                                }
                            }
                        }

                        override fun onError(t: Throwable, errorType: Int) {
                            if (errorType == 401) {
                                val intent: Intent? = Intent(activity, LoginActivity::class.java)
                                activity.startActivity(intent)
                            }
                            Loader.shared?.cancelCustomDialog()
                        }
                    })
            )

        } else if (method == "PUT") {
            // Update: like the create, but keyed by timesheetId and sending the stored actual
            // times. Start details and isLunchBreak go for every leave type, not only "None".
            val activity: Activity = this@HomeActivity
            val client: RestClient = RestClient(activity)
            Loader.shared?.showCustomDialog(activity, "")
            val mainObject = JSONObject()
            val startLocation = JSONObject()
            // The stored "lat,lng" texts are sent as they stand, as the create does.
            startLocation.put("latlong", timesheetModel?.startTimeDetails?.location?.latlong)
            startLocation.put(
                "address",
                timesheetModel?.startTimeDetails?.location?.address
            )
            Log.e("JSONObject", "startLocation====>" + startLocation)
            val startTimeDetails = JSONObject()
            startTimeDetails.put(
                "startTime",
                "" + findViewById<TextView?>(R.id.tvTimeSignedIn)?.getText().toString()
            )
            startTimeDetails.put(
                "actualTime", timesheetModel?.startTimeDetails?.actualTime
            )
            startTimeDetails.put("location", startLocation)
            Log.e("JSONObject", "startTime====>" + startTimeDetails)
            val endLocation = JSONObject()
            endLocation.put("latlong", timesheetModel?.endTimeDetails?.location?.latlong)
            endLocation.put(
                "address",
                timesheetModel?.endTimeDetails?.location?.address
            )
            Log.e("JSONObject", "endLocation====>" + endLocation)
            val endTimeDetails = JSONObject()
            endTimeDetails.put(
                "endTime",
                "" + findViewById<TextView?>(R.id.tvTimeSignedOff)?.getText().toString()
            )
            endTimeDetails.put(
                "actualTime", timesheetModel?.endTimeDetails?.actualTime
            )
            endTimeDetails.put("location", endLocation)
            Log.e("JSONObject", "endTime====>" + endTimeDetails)
            mainObject.put("timesheetId", timesheetModel?.timesheetId)
            // The date key is put twice, and the later put with currentdate replaces the model's
            // date because JSONObject.put overwrites.
            mainObject.put("date", timesheetModel?.date)
            mainObject.put("startTimeDetails", startTimeDetails)
            if (java.lang.String.valueOf(findViewById<TextView?>(R.id.tvTimeSignedOff)?.getText()) != "End") {
                mainObject.put("endTimeDetails", endTimeDetails)
            }
            // A null isLunchBreak is sent as false.
            if (timesheetModel?.isLunchBreak == true) {
                mainObject.put("isLunchBreak", true)
            } else {
                mainObject.put("isLunchBreak", false)
            }
            mainObject.put("date", currentdate)
            mainObject.put("notes", findViewById<TextInputEditText?>(R.id.notes)?.getText().toString())
            mainObject.put("isBillable", true)
            Log.e("JSONObject", "paramObject====>$mainObject")
            val headers: HashMap<String?, String?> = HashMap<String?, String?>()
            headers.put("Content-Type", "application/json")
            headers.put(
                "Authorization",
                "" + Controller.CurrentUser.getAuthToken(activity)
            )

            client.post(
                "timesheets/update",
                headers,
                mainObject.toString(),
                RestCallback(
                    activity, TimesheetModel::class.java,
                    object : OnResponseListener<TimesheetModel> {
                        override fun onSuccess(body: TimesheetModel) {
                            Loader.shared?.cancelCustomDialog()
                            // A completed day clears local storage and
                            // restarts the screen. An update after only the start was changed
                            // stores the model again instead.
                            if (flag == FLAG_END_TIME) {
                                val button = findViewById<Button?>(R.id.btConfirm)
                                button?.setEnabled(false)
                                AppHelper.removeTimeSheetData(activity)

                                finish() //finishing activity
                                overridePendingTransition(0, 0)
                                val intent = getIntent()
                                intent.putExtra("ShowDialog", true)
                                startActivity(intent)
                                overridePendingTransition(0, 0)
                            } else {
                                // Storing the updated model keeps the id and the new start for the
                                // next submit and the next setData.
                                AppHelper.setTimeSheetData(activity, timesheetModel)
                                ToastMessage.showMessage(
                                    activity,
                                    "Today's TimeSheet successfully updated"
                                )
                            }
                        }

                        override fun onError(t: Throwable, errorType: Int) {
                            if (errorType == 401) {
                                val intent: Intent? = Intent(activity, LoginActivity::class.java)
                                activity.startActivity(intent)
                            }
                            Loader.shared?.cancelCustomDialog()
                        }
                    })
            )

        }
    }

    /**
     * Shows the sick-leave instruction dialog at full width with a transparent window background.
     * With no phone number, the plain instruction shows; otherwise the number follows the prefix
     * string and carries a ClickableSpanSignIn span. Only the OK text closes it, and touches
     * outside are ignored.
     */
    private fun showInstructionDialog(context: Context, phoneNo: String?) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.sick_leave_dialog)
        val lp = WindowManager.LayoutParams()
        val window = dialog.getWindow()
        if (window != null) {
            lp.copyFrom(window.getAttributes())
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.setAttributes(lp)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val tvOkay =
            dialog.findViewById<TextView>(R.id.tvOhk)
        val tvInsWithPhone =
            dialog.findViewById<TextView>(R.id.tvInsWithPhone)
        val tvIns =
            dialog.findViewById<TextView>(R.id.tvInstruction)
        // An empty or null number hides the phone line, so no span is built.
        if (phoneNo == null || phoneNo.length == 0) {
            tvIns.setVisibility(View.VISIBLE)
            tvInsWithPhone.setVisibility(View.GONE)
        } else {
            tvIns.setVisibility(View.GONE)
            tvInsWithPhone.setVisibility(View.VISIBLE)
            val prefix =
                this@HomeActivity.getString(R.string.please_call_your_manager_to_let_them_know_that_you_are_not_working_today_on)
            val content = SpannableString(prefix + phoneNo)
            val span = ClickableSpanSignIn(phoneNo, this@HomeActivity)
            // The span covers the whole number, from the end of the prefix to the end of the text.
            content.setSpan(span, prefix.length, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvInsWithPhone.setText(content)
            // LinkMovementMethod is what lets the TextView pass taps on to the clickable span.
            tvInsWithPhone.setMovementMethod(LinkMovementMethod.getInstance())
        }
        tvOkay.setOnClickListener(View.OnClickListener { v: View? -> dialog.cancel() })
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Stops the countdown while the screen is hidden. The field keeps the stopped timer until a
     * time change, a leave mode or onDestroy clears it, and setData on the next resume starts a
     * fresh one when needed.
     */
    protected override fun onPause() {
        super.onPause()
        if (timer != null) timer!!.cancel()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        timer = null
    }

    /**
     * TAG labels the log lines, PERMISSIONS_REQUEST ties the permission request to its result, and
     * the two flags name the start and end sides for flag and selectingTime.
     */
    companion object {
        val TAG: String = "FrontScreenEmployee"
        private val PERMISSIONS_REQUEST: Int = 5
        val FLAG_START_TIME: Int = 0
        val FLAG_END_TIME: Int = 1
        /**
         * Formats today in the default locale as the full day name, two spaces, the two-digit day,
         * a dash and the full month name, for the tvWEnd label.
         */
        fun getCurrentDate(): String {
            val sdf = SimpleDateFormat("EEEE  dd-MMMM", Locale.getDefault())

            return sdf.format(Date())
        }
    }
}
