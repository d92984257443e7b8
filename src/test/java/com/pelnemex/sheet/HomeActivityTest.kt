/*
 * Robolectric tests for the employee home screen, run against TestHost's backend. They cover
 * starting a session: fetching the token, uploading the push token and scheduling reminder alarms.
 * They also cover entering start and end times that are saved with a location, leave days, the
 * hours shown with lunch and the 30-minute rule, and the sick-day dialog's phone link. setUp
 * grants location and storage permissions and gives the shadow LocationManager a GPS fix. session
 * stores the preferences a signed-in employee has, and launch builds the activity and waits for
 * its token. pick presses a button and drives the time picker, and the tests then read the saved
 * timesheets from the backend under its lock.
 */
package com.pelnemex.sheet

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.employee.activity.CalenderActivity
import com.pelnemex.sheet.employee.activity.ClickableSpanSignIn
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.utils.NotificationReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The phone's geocoder: names an address for any fix. */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "12 Quay Street, Northgate") })
}

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The default employer for sessions. job5 relies on its seeded settings: lunch by default and
     * two weekly reminders, one of them Monday at 08:30.
     */
    private val seedEmployer = "er7f3a91c2d4"

    @Before
    fun setUp() {
        TestHost.connect()
        // Granting these permissions up front lets the activity reach its location and storage
        // code without stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Tests expect this fix to be saved as latlong "-36.85,174.76".
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -36.85; longitude = 174.76 })
    }

    /** Signs up an employee, links it to [employer] and stores the session as LoginActivity does. */
    private fun session(name: String, employer: String = seedEmployer): String {
        // nanoTime makes each email unique, so repeated sessions never sign up the same address
        // twice in the backend.
        val email = "$name.${System.nanoTime()}@example.com"
        val id = TestHost.signUpEmployee(name, employer, email = email, password = "secret1", phoneNumber = "2025550100").get("id").asString
        CurrentUser.setUserLoggedIn(app)
        CurrentUser.setEmailId(app, email)
        CurrentUser.setPassword(app, "secret1")
        CurrentUser.setEmployeeId(app, id)
        CurrentUser.setEmployerId(app, employer)
        CurrentUser.setUserType(app, "Employee")
        // The sick-day dialog links this number and dials it.
        CurrentUser.setEmployerPhoneNumber(app, "2025550143")
        // job5 expects this value to reach the backend as the user's pushToken, "push-job5".
        CurrentUser.setFCMTOKEN(app, "push-$name")
        return id
    }

    private fun launch(intent: Intent = Intent(app, HomeActivity::class.java)): HomeActivity {
        val a = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // The activity fetches its token at start-up; the tests read it through CurrentUser.
        TestHost.idleUntil { CurrentUser.getAuthToken(app)!!.startsWith("Barear ") }
        // Extra idle time lets the rest of the start-up replies, such as the employer's settings,
        // arrive before assertions.
        TestHost.idleUntil(500)
        return a
    }

    /** Presses [button], which takes a location fix and opens the time picker, and picks [h]:[m]. */
    private fun pick(a: HomeActivity, button: Int, h: Int, m: Int) {
        a.findViewById<View>(button).performClick()
        TestHost.pickTime(a, h, m, timeoutMs = 3000)
        // Runs what the picker's result posted to the main looper, so the labels and hours are up
        // to date afterwards.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(a: HomeActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Reads the backend under its lock, because requests are served while the test reads.
     */
    private fun timesheets(employee: String) = synchronized(TestHost.backend) { TestHost.backend.timesheets.filter { it.get("employeeId")?.asString == employee } }

    @Test
    fun job5_sessionStart_tokenDetailsAlarmsPushToken() {
        val id = session("job5")
        val a = launch()
        val token = CurrentUser.getAuthToken(app)!!
        // The token, without its "Barear " prefix, maps to this employee's id.
        assertEquals(id, TestHost.backend.tokens[token.removePrefix("Barear ")])
        // The push token is uploaded asynchronously after launch.
        TestHost.idleUntil { TestHost.backend.users.first { it.get("id").asString == id }.has("pushToken") }
        val user = TestHost.backend.users.first { it.get("id").asString == id }
        assertEquals("push-job5", user.get("pushToken").asString)
        assertEquals("android", user.get("platform").asString)
        // The seeded employer's lunch default hides the switch.
        assertEquals(View.GONE, a.findViewById<Switch>(R.id.cbLunchFS).visibility)
        assertTrue(CurrentUser.getIsLunchBreakByDefault(app)!!)
        val alarms = shadowOf(a.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // One alarm is scheduled per reminder of the seeded employer.
        assertEquals(2, alarms.size)
        // Picks the Monday reminder, whatever order the alarms were scheduled in.
        val cal = alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime } }.first { it.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY }
        assertEquals(8, cal.get(Calendar.HOUR_OF_DAY)); assertEquals(30, cal.get(Calendar.MINUTE))
        // Every reminder repeats weekly rather than daily.
        assertTrue(alarms.all { it.interval == AlarmManager.INTERVAL_DAY * 7 })
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarms[0].operation).savedIntent.component!!.className)
        // Firing the alarm runs NotificationReceiver, which posts a notification that opens
        // HomeActivity.
        shadowOf(a.getSystemService(Context.ALARM_SERVICE) as AlarmManager).fireAlarm(alarms[0])
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Take some time to fill out your TimeSheet", shadowOf(posted.single()).contentTitle)
        assertEquals(HomeActivity::class.java.name, shadowOf(posted.single().contentIntent).savedIntent.component!!.className)
    }

    @Test
    @Config(shadows = [PhoneGeocoder::class])
    fun job6_todaysTimesheet_startSavedThenEndUpdatesAndRestarts() {
        val id = session("job6")
        val a = launch()
        // The hidden lunch switch shows that the employer's settings have loaded.
        TestHost.idleUntil { a.findViewById<View>(R.id.cbLunchFS).visibility == View.GONE }
        a.findViewById<View>(R.id.btConfirm).performClick()
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())
        // Clears the first toast, so the next assertion can only pass on a new one.
        ShadowToast.reset()
        a.findViewById<View>(R.id.btSignOff).performClick()
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())

        // Times are shown in 12-hour form, so 8:00 becomes "08:00 AM".
        pick(a, R.id.btSignIn, 8, 0)
        assertEquals("08:00 AM", text(a, R.id.tvTimeSignedIn))
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Start time has been saved." }
        assertEquals("Start time has been saved.", ShadowToast.getTextOfLatestToast())
        // The first confirm creates today's sheet with leaveType "None" and a start only.
        val created = timesheets(id).single()
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertEquals(today, created.get("date").asString)
        assertEquals("None", created.get("leaveType").asString)
        val start = created.getAsJsonObject("startTimeDetails")
        assertEquals("08:00 AM", start.get("startTime").asString)
        // latlong joins latitude and longitude with a comma; the address comes from PhoneGeocoder.
        assertEquals("-36.85,174.76", start.getAsJsonObject("location").get("latlong").asString)
        assertEquals("12 Quay Street, Northgate", start.getAsJsonObject("location").get("address").asString)
        assertNull(created.get("endTimeDetails"))

        pick(a, R.id.btSignOff, 16, 30)
        assertEquals("04:30 PM", text(a, R.id.tvTimeSignedOff))
        // 08:00 to 16:30 is 8 hours 30 minutes; lunch is on by default, so 30 minutes come off,
        // leaving "8 hours 0 min".
        assertEquals("8 hours 0 min", text(a, R.id.tvHoursFS_))
        // The second confirm updates the same sheet instead of adding one, then finishes and
        // restarts the screen.
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { a.isFinishing }
        assertTrue(a.isFinishing)
        val updated = timesheets(id).single()
        assertEquals("04:30 PM", updated.getAsJsonObject("endTimeDetails").get("endTime").asString)
        assertEquals("08:00 AM", updated.getAsJsonObject("startTimeDetails").get("startTime").asString)
        assertTrue(updated.get("isLunchBreak").asBoolean)
        val restart = shadowOf(a).nextStartedActivity
        // The restart intent carries ShowDialog, which makes the new screen show the success
        // dialog.
        assertTrue(restart.getBooleanExtra("ShowDialog", false))
        val b = launch(restart)
        val done = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Today's TimeSheet had been successfully submitted", shadowOf(done).message.toString())
        // The restarted screen shows a blank start again.
        assertEquals("Start", text(b, R.id.tvTimeSignedIn))
        // The dialog's positive button goes on to CalenderActivity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CalenderActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test
    fun job7_leaveDay_sickDialogAndLeaveTypes() {
        val id = session("job7")
        val a = launch()
        a.findViewById<View>(R.id.sick).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.segmented2).visibility)
        // Choosing sick leave disables the time entry.
        assertFalse(a.findViewById<View>(R.id.btSignIn).isEnabled)
        val dialog = ShadowDialog.getLatestDialog()
        val ins = dialog.findViewById<TextView>(R.id.tvInsWithPhone)
        assertTrue(ins.text.endsWith("on 2025550143"))
        val spanned = ins.text as Spanned
        val span = spanned.getSpans(0, spanned.length, ClickableSpanSignIn::class.java).single()
        // The clickable span covers exactly the phone number and none of the text around it.
        assertEquals("2025550143", spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())
        // Clicking the span opens the dialer with a tel: URI, without placing the call.
        span.onClick(ins)
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:2025550143", dial.data.toString())
        dialog.findViewById<View>(R.id.tvOhk).performClick()

        a.findViewById<View>(R.id.annual).performClick()
        // A leave day saves without any start or end time and finishes the screen.
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { a.isFinishing }
        val annual = timesheets(id).single()
        assertEquals("Annual", annual.get("leaveType").asString)
        assertNull(annual.get("startTimeDetails"))

        // Relaunches from the intent the finished screen started.
        val b = launch(shadowOf(a).nextStartedActivity)
        b.findViewById<View>(R.id.holiday).performClick()
        // With public holiday chosen, sick leave is disabled.
        assertFalse(b.findViewById<View>(R.id.sick).isEnabled)
        b.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { b.isFinishing }
        // Each leave day is saved as its own sheet, in the order the days were confirmed.
        assertEquals(listOf("Annual", "Public Holiday"), timesheets(id).map { it.get("leaveType").asString })
    }

    @Test
    fun hours_lunchDeduction_overnight_and30MinuteRule() {
        val employer = "er-hours-${System.nanoTime()}"
        synchronized(TestHost.backend) {
            TestHost.backend.users.add(JsonObject().apply {
                addProperty("id", employer); addProperty("userType", "Employer"); addProperty("fullName", "Hours Boss")
                // isLunchBreakByDefault false makes the lunch switch visible and user-controlled.
                addProperty("emailAddress", "$employer@example.com"); addProperty("isLunchBreakByDefault", false)
            })
        }
        session("hours", employer)
        val a = launch()
        val lunch = a.findViewById<Switch>(R.id.cbLunchFS)
        assertEquals(View.VISIBLE, lunch.visibility)
        val now = Calendar.getInstance()
        // Starting at the current time leaves under 30 minutes worked, so lunch is disabled.
        pick(a, R.id.btSignIn, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        assertFalse(lunch.isEnabled)
        // After 31 minutes the switch enables itself with no new input, so the screen re-checks
        // the elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.MINUTES)
        assertTrue(lunch.isEnabled)

        pick(a, R.id.btSignIn, 9, 0)
        pick(a, R.id.btSignOff, 17, 0)
        assertEquals("8 hours 0 min", text(a, R.id.tvHoursFS_))
        assertTrue(lunch.isEnabled)
        lunch.performClick()
        // Checking lunch takes 30 minutes off the 8 hours worked from 09:00 to 17:00.
        assertEquals("7 hours 30 min", text(a, R.id.tvHoursFS_))
        pick(a, R.id.btSignIn, 22, 0)
        pick(a, R.id.btSignOff, 6, 0)
        // 22:00 to 06:00 wraps past midnight to 8 hours; lunch stays checked, so 7 hours 30
        // remain.
        assertEquals("7 hours 30 min", text(a, R.id.tvHoursFS_))
        pick(a, R.id.btSignOff, 22, 20)
        assertEquals("0 hours 20 min", text(a, R.id.tvHoursFS_))
        // At 20 minutes the switch is disabled and unchecked, so lunch is no longer deducted.
        assertFalse(lunch.isEnabled)
        assertFalse(lunch.isChecked)
        pick(a, R.id.btSignOff, 22, 30)
        assertEquals("0 hours 30 min", text(a, R.id.tvHoursFS_))
        // The limit includes 30 minutes exactly: a 30-minute shift enables the switch again.
        assertTrue(lunch.isEnabled)
    }

    /** An employer of the calling test's own, with the given reminders, and an employee of it signed in. */
    private fun employerWith(notifications: String): String {
        // nanoTime keeps this employer apart from the seeded one and from other tests.
        val employer = "er-own-${System.nanoTime()}"
        synchronized(TestHost.backend) {
            // notifications is inserted as raw JSON, so callers pass a complete array.
            TestHost.backend.users.add(JsonParser.parseString(
                """{"id":"$employer","userType":"Employer","fullName":"Own Boss","emailAddress":"$employer@example.com","notifications":$notifications}""").asJsonObject)
        }
        // Returns the id of the signed-in employee, not the employer's.
        return session("own", employer)
    }

    @Test
    fun reminderAlreadyPastThisWeek_firstFiresNextWeek() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // A reminder at 00:00 today has already passed, so it must first fire a week from today.
        employerWith("""[{"day":"$today","time":"00:00"}]""")
        val a = launch()
        val alarm = shadowOf(a.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // The alarm keeps today's weekday, so it moves a whole week rather than to another day.
        assertEquals(today, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.DAY_OF_WEEK))
    }

    // The host's own Geocoder names no address for a fix, as a phone offline does.
    private fun location(sheet: JsonObject, end: String) = sheet.getAsJsonObject(end).getAsJsonObject("location")

    /** Picks the start at [h]:[m] and confirms it, until the start is saved. */
    private fun saveStart(a: HomeActivity, h: Int, m: Int) {
        pick(a, R.id.btSignIn, h, m)
        a.findViewById<View>(R.id.btConfirm).performClick()
        // Waits for the toast, because the save completes asynchronously.
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Start time has been saved." }
    }

    @Test
    fun fixWithoutAddress_startSavedWithItsLocationThenEndUpdates() {
        val id = session("noaddress")
        val a = launch()
        saveStart(a, 8, 10)
        val started = location(timesheets(id).single(), "startTimeDetails")
        assertEquals("-36.85,174.76", started.get("latlong").asString)
        // Without PhoneGeocoder no address is found, and the sheet is still saved with an empty
        // address.
        assertEquals("", started.get("address").asString)
        pick(a, R.id.btSignOff, 16, 40)
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { a.isFinishing }
        // The end is still saved as an update, and the screen restarts with ShowDialog.
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("ShowDialog", false))
        assertEquals("04:40 PM", timesheets(id).single().getAsJsonObject("endTimeDetails").get("endTime").asString)
    }

    @Test
    fun savedStart_confirmAgainAndCorrectedStartUpdateWithLocation() {
        val id = session("again")
        val a = launch()
        saveStart(a, 8, 10)
        // Confirming an already saved start with no changes updates the sheet instead of creating
        // a second one.
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Today's TimeSheet successfully updated" }
        assertEquals("Today's TimeSheet successfully updated", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Moves the GPS fix, so the next pick must record the new location.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -36.9; longitude = 174.8 })
        // Tapping the shown start time lets the saved start be corrected.
        pick(a, R.id.tvTimeSignedIn, 8, 20)
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Today's TimeSheet successfully updated" }
        val sheet = timesheets(id).single()
        assertEquals("08:20 AM", sheet.getAsJsonObject("startTimeDetails").get("startTime").asString)
        // The corrected start carries the new fix, not the one saved first.
        assertEquals("-36.9,174.8", location(sheet, "startTimeDetails").get("latlong").asString)
    }

    @Test
    fun confirmTooEarly_thenStartAndEndCreateOneDayWithLocations() {
        val id = session("early")
        val a = launch()
        a.findViewById<View>(R.id.btConfirm).performClick()
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())
        pick(a, R.id.btSignIn, 9, 5)
        pick(a, R.id.btSignOff, 17, 35)
        // Start and end are picked before the first successful confirm, so a single confirm
        // creates one sheet holding both.
        a.findViewById<View>(R.id.btConfirm).performClick()
        TestHost.idleUntil { a.isFinishing }
        val sheet = timesheets(id).single()
        assertEquals("09:05 AM", sheet.getAsJsonObject("startTimeDetails").get("startTime").asString)
        assertEquals("05:35 PM", sheet.getAsJsonObject("endTimeDetails").get("endTime").asString)
        assertEquals("-36.85,174.76", location(sheet, "startTimeDetails").get("latlong").asString)
        // Each end records its own location, here from the same GPS fix.
        assertEquals("-36.85,174.76", location(sheet, "endTimeDetails").get("latlong").asString)
    }

    @Test
    fun sickDialogLinksAWholeNineDigitPhone() {
        session("nine")
        // Replaces the number session stored before launch, so the dialog uses nine digits.
        CurrentUser.setEmployerPhoneNumber(app, "421555014")
        val a = launch()
        a.findViewById<View>(R.id.sick).performClick()
        val ins = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvInsWithPhone).text as Spanned
        val span = ins.getSpans(0, ins.length, ClickableSpanSignIn::class.java).single()
        // The span covers all nine digits, not just part of the number.
        assertEquals("421555014", ins.subSequence(ins.getSpanStart(span), ins.getSpanEnd(span)).toString())
    }
}
