/*
 * Drives CalenderActivity, Update and AddTimeSheetDate against the TestHost backend. Timesheets
 * are seeded straight into the backend's shared list and read back from it to check what the
 * screens sent. Each test signs in a fresh employee, so sheets() only sees that test's rows.
 * device() grants permissions and sets a fixed GPS fix, so location-driven buttons reach the time
 * picker and save that fix. An activity a screen starts is caught with TestHost.waitForStart and
 * opened with the same intent.
 */
package com.pelnemex.sheet

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.text.Spanned
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norterix.Settings
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.MyWork.AddTimeSheetDate
import com.pelnemex.sheet.MyWork.Update
import com.pelnemex.sheet.employee.activity.CalenderActivity
import com.pelnemex.sheet.employee.activity.ClickableSpanSignIn
import org.joda.time.DateTime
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat

/** Jobs 11 (calendar), 12 (edit or delete a day) and 13 (add a day). */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every session uses this employer; only the employee id changes.
     */
    private val employer = "er7f3a91c2d4"
    /**
     * Set by session(); addSheet stamps it on new rows and sheets() filters by it.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        TestHost.connect()
        // Clears the static Loader instance so no test starts with one set earlier.
        Loader.instance = null
    }

    private fun session(tag: String) {
        // The nanoTime suffix keeps ids apart across tests that share one backend.
        me = "employee$tag${System.nanoTime()}"
        TestHost.addEmployeeSignedIn(me, "Test $tag", employer)
    }

    private fun device() {
        // Location and storage permissions are granted up front, so no permission prompt appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // This fix differs from the seeded "-41.5,174.5", so a saved "-41.25,174.75" shows that
        // the screen used the device fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = -41.25; longitude = 174.75 })
    }

    /**
     * Keeps the current time of day; only the date moves back.
     */
    private fun day(daysAgo: Int) = DateTime().minusDays(daysAgo)
    private fun iso(d: DateTime) = d.toString("yyyy-MM-dd")

    /**
     * Locked on the backend because the server thread reads the same list.
     */
    private fun addSheet(date: DateTime, start: String, end: String?, lunch: Boolean = true, extra: String = ""): JsonObject = synchronized(TestHost.backend) {
        // Each fragment starts with a comma and closes its own objects. loc ends the location and
        // the time-details object, and endPart adds a root-level endTimeDetails only when end is
        // non-null, e.g. end "05:30 PM" gives ,"endTimeDetails":{"endTime":"05:30 PM",...}.
        val loc = ""","location":{"latlong":"-41.5,174.5","address":"B"}}"""
        val endPart = if (end == null) "" else ""","endTimeDetails":{"endTime":"$end"$loc"""
        // extra is spliced in after notes, so it must start with a comma; the parsed object is
        // both returned and stored.
        JsonParser.parseString("""{"timesheetId":"ts${System.nanoTime()}","employeeId":"$me","date":"${iso(date)}","isLunchBreak":$lunch,
            "notes":"Fixed door"$extra,"startTimeDetails":{"startTime":"$start"$loc$endPart}""").asJsonObject.also { TestHost.backend.timesheets.add(it) }
    }

    /**
     * Deep copies, so later backend writes cannot change rows a test already holds.
     */
    private fun sheets() = synchronized(TestHost.backend) { TestHost.backend.timesheets.filter { it.get("employeeId")?.asString == me }.map { it.deepCopy() } }
    /**
     * Walks a dotted path one object at a time, e.g. "endTimeDetails.location.latlong" takes three
     * steps; a missing step gives null.
     */
    private fun JsonObject.at(path: String): String? = path.split('.').fold(this as com.google.gson.JsonElement?) { o, k -> o?.asJsonObject?.get(k) }?.asString

    /**
     * With no intent given, a plain one for the class is used.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i ?: Intent(app, c)).setup().get()

    /** Lays the list out from [first] on, wide and tall enough for the rows a user would scroll to. */
    private fun RecyclerView.laidOut(first: Int = 0) = TestHost.laidOut(this, 1080, 4000, first)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun calendarPicksDayAndOpensEditAndAdd() {
        session("calendar")
        addSheet(day(0), "09:00 AM", "05:30 PM")
        // The projectId row is left out of the list below, so only the 09:00 AM sheet shows.
        addSheet(day(0), "07:00 AM", "08:00 AM", extra = ""","projectId":"pr2e6f0b91"""")
        addSheet(day(15), "08:00 AM", "04:15 PM", lunch = false)
        val cal = open(CalenderActivity::class.java)
        val list = cal.findViewById<RecyclerView>(R.id.recylerView_id_weekly)
        TestHost.idleUntil { list.adapter != null }
        assertEquals(SimpleDateFormat("EEEE").format(day(0).toDate()), cal.text(R.id.DayName))
        // 09:00 to 05:30 PM is 8 h 30 min; lunch takes 30 min off, giving "8.00 hrs".
        assertEquals(listOf("09:00 AM", "05:30 PM", "8.00 hrs", "Notes:", "Fixed door"), TestHost.texts(list.laidOut()))
        list.getChildAt(0).performClick()
        val edit = TestHost.waitForStart(cal)!!
        assertEquals(Update::class.java.name, edit.component?.className)
        // The tapped row's sheet is passed to Update as JSON under "Data".
        assertEquals(iso(day(0)), JsonParser.parseString(edit.getStringExtra("Data")).asJsonObject.get("date").asString)
        cal.click(R.id.add)
        val add = TestHost.waitForStart(cal)!!
        assertEquals(AddTimeSheetDate::class.java.name, add.component?.className)
        // The add button passes the selected day under "DATE_".
        assertEquals(iso(day(0)), iso(add.getSerializableExtra("DATE_") as DateTime))

        val strip = cal.findViewById<RecyclerView>(R.id.calndr_rec)
        // From the positions used here, today sits at 21 and the day n days ago at 21 - n.
        assertEquals(90, strip.adapter!!.itemCount)
        // The strip is laid out from position 6 so the holder for 15 days ago exists.
        strip.laidOut(6).findViewHolderForAdapterPosition(21 - 15)!!.itemView.performClick()
        TestHost.idleUntil { TestHost.texts(list.laidOut()).contains("08:00 AM") }
        assertEquals(SimpleDateFormat("EEEE").format(day(15).toDate()), cal.text(R.id.DayName))
        // No lunch on this sheet, so 08:00 to 04:15 PM shows as "8.15 hrs", i.e. hours then
        // minutes.
        assertEquals(listOf("08:00 AM", "04:15 PM", "8.15 hrs", "Notes:", "Fixed door"), TestHost.texts(list.laidOut()))
        // The add button is hidden for this past day, and tapping its row opens nothing.
        assertEquals(View.GONE, cal.findViewById<View>(R.id.add).visibility)
        list.getChildAt(0).performClick()
        assertNull(shadowOf(cal).nextStartedActivity)

        // Nothing was seeded 14 days ago, so the empty view shows.
        strip.laidOut(6).findViewHolderForAdapterPosition(21 - 14)!!.itemView.performClick()
        TestHost.idleUntil { cal.findViewById<View>(R.id.empty_data).visibility == View.VISIBLE }
        // The list is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.visibility)
    }

    @Test
    fun calendarRowWithoutEndShowsNoHours() {
        session("open")
        addSheet(day(0), "06:00 PM", null)
        addSheet(day(0), "09:00 AM", "05:30 PM")
        val cal = open(CalenderActivity::class.java)
        val list = cal.findViewById<RecyclerView>(R.id.recylerView_id_weekly)
        TestHost.idleUntil { list.adapter?.itemCount == 2 }
        val rows = list.laidOut().let { l -> (0 until l.childCount).map { TestHost.texts(l.getChildAt(it)) } }
        // Compared as a set because row order is not checked; an open sheet shows an empty end and
        // "0.00 hrs".
        assertEquals(setOf(listOf("06:00 PM", "", "0.00 hrs"), listOf("09:00 AM", "05:30 PM", "8.00 hrs")), rows.map { it.take(3) }.toSet())
    }

    @Test
    fun pickedDayWithOnlyProjectWorkShowsTheEmptyView() {
        session("projectday")
        addSheet(day(0), "09:00 AM", "05:30 PM")
        addSheet(day(1), "07:00 AM", "08:00 AM", extra = ""","projectId":"pr2e6f0b91"""")
        val cal = open(CalenderActivity::class.java)
        val list = cal.findViewById<RecyclerView>(R.id.recylerView_id_weekly)
        TestHost.idleUntil { list.adapter != null }
        // Position 20 is yesterday, whose only sheet has a projectId, so nothing is listed.
        cal.findViewById<RecyclerView>(R.id.calndr_rec).laidOut(20).findViewHolderForAdapterPosition(21 - 1)!!.itemView.performClick()
        TestHost.idleUntil { cal.findViewById<View>(R.id.empty_data).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, cal.findViewById<View>(R.id.empty_data).visibility)
        assertEquals(View.INVISIBLE, list.visibility)
    }

    /**
     * Update reads the sheet it edits from the "Data" extra.
     */
    private fun update(sheet: JsonObject) = open(Update::class.java, Intent(app, Update::class.java).putExtra("Data", sheet.toString()))

    @Test
    fun updateChangesTimesLunchAndNotes() {
        session("update")
        device()
        addSheet(day(0), "09:00 AM", "05:30 PM")
        val cal = open(CalenderActivity::class.java)
        val list = cal.findViewById<RecyclerView>(R.id.recylerView_id_weekly)
        TestHost.idleUntil { list.adapter != null }
        list.laidOut().getChildAt(0).performClick()
        val edit = open(Update::class.java, TestHost.waitForStart(cal))
        // The header uses two spaces between the weekday and the date.
        assertEquals(SimpleDateFormat("EEEE  dd-MMMM").format(day(0).toDate()), edit.text(R.id.tvWEnd))
        // The seeded 8 h 30 min less 30 min for lunch.
        assertEquals("8 hours 0 min", edit.text(R.id.tvHoursFS_))
        // Sign-off takes the device fix and then opens the time picker.
        edit.click(R.id.btSignOff)
        TestHost.pickTime(edit, 18, 0)
        assertEquals("06:00 PM", edit.text(R.id.tvTimeSignedOff))
        // 09:00 to 06:00 PM is 9 h; with lunch still on it shows 8 h 30.
        assertEquals("8 hours 30 min", edit.text(R.id.tvHoursFS_))
        edit.click(R.id.cbLunchFS)
        // Turning lunch off restores the full 9 hours.
        assertEquals("9 hours 0 min", edit.text(R.id.tvHoursFS_))
        edit.findViewById<TextView>(R.id.notes).text = "Late finish"
        edit.click(R.id.btConfirm)
        // Confirm returns to the calendar and toasts "submitted".
        assertEquals(CalenderActivity::class.java.name, TestHost.waitForStart(edit)?.component?.className)
        assertEquals("submitted", ShadowToast.getTextOfLatestToast())
        val sheet = sheets().single()
        assertEquals("06:00 PM", sheet.at("endTimeDetails.endTime"))
        // The end location takes the device fix, while the start stays as seeded.
        assertEquals("-41.25,174.75", sheet.at("endTimeDetails.location.latlong"))
        assertEquals("09:00 AM", sheet.at("startTimeDetails.startTime"))
        assertEquals("Late finish", sheet.at("notes"))
        // With no leave chosen the sheet is sent with leaveType "None".
        assertEquals("None", sheet.at("leaveType"))
        assertFalse(sheet.get("isLunchBreak").asBoolean)
    }

    @Test
    fun updateLeaveMissingEndAndDelete() {
        session("leave")
        val open = addSheet(day(0), "09:00 AM", null)
        val edit = update(open)
        // An open sheet shows "End" in place of a time, and confirm is refused until one is
        // picked.
        assertEquals("End", edit.text(R.id.tvTimeSignedOff))
        edit.click(R.id.btConfirm)
        assertEquals("Please select End time.", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        // The sick switch reveals the leave choices and blanks the start label.
        edit.click(R.id.sick)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.segmented2).visibility)
        assertEquals("", edit.text(R.id.tvTimeSignedIn))
        edit.click(R.id.annual)
        edit.click(R.id.btConfirm)
        assertEquals(CalenderActivity::class.java.name, TestHost.waitForStart(edit)?.component?.className)
        assertTrue(edit.isFinishing)
        // Choosing annual leave lets the sheet be saved without an end time.
        assertEquals("Annual", sheets().single().at("leaveType"))

        val gone = update(sheets().single())
        // A sheet with a leave type reopens with the sick switch on.
        assertTrue(gone.findViewById<Switch>(R.id.sick).isChecked)
        gone.click(R.id.weekDel)
        assertEquals(CalenderActivity::class.java.name, TestHost.waitForStart(gone)?.component?.className)
        // Delete removes the sheet from the backend and returns to the calendar.
        assertTrue(sheets().isEmpty())
        assertTrue(gone.isFinishing)
    }

    @Test
    fun updateStaysOpenWhenTheServerCannotBeReached() {
        session("offline")
        val edit = update(addSheet(day(0), "09:00 AM", "05:30 PM"))
        edit.findViewById<TextView>(R.id.notes).text = "Kept"
        // Everything after the last colon is replaced by a port nothing listens on, so the save
        // fails to connect.
        Settings.BASEURL = Settings.BASEURL.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort } + "/"
        edit.click(R.id.btConfirm)
        TestHost.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // After the failure the screen stays open and starts nothing.
        assertFalse(edit.isFinishing)
        assertNull(shadowOf(edit).nextStartedActivity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.connect()
        // The typed note survives the failure, so the retry saves it.
        assertEquals("Kept", edit.text(R.id.notes))
        edit.click(R.id.btConfirm)
        assertEquals(CalenderActivity::class.java.name, TestHost.waitForStart(edit)?.component?.className)
        assertEquals("Kept", sheets().single().at("notes"))
    }

    @Test
    fun addDayCreatesTimesheetForPickedDate() {
        session("add")
        device()
        // DATE_ takes the day as a DateTime, here yesterday.
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(1)))
        assertEquals(SimpleDateFormat("EEEE  dd-MMMM").format(day(1).toDate()), add.text(R.id.tvWEnd))
        // Each button takes the device fix and then opens the picker, where the time is chosen.
        add.click(R.id.btSignIn)
        TestHost.pickTime(add, 8, 0)
        add.click(R.id.btSignOff)
        TestHost.pickTime(add, 16, 30)
        // 08:00 to 04:30 PM is 8 h 30 min; lunch begins off here, so the first tap takes 30 min
        // off and the second puts it back.
        assertEquals("8 hours 30 min", add.text(R.id.tvHoursFS_))
        add.click(R.id.cbLunchFS)
        assertEquals("8 hours 0 min", add.text(R.id.tvHoursFS_))
        add.click(R.id.cbLunchFS)
        assertEquals("8 hours 30 min", add.text(R.id.tvHoursFS_))
        add.findViewById<TextView>(R.id.notes).text = "Site visit"
        add.click(R.id.btConfirm)
        val again = TestHost.waitForStart(add)!!
        // Confirm reopens the screen with ShowDialog set; opening that intent shows the success
        // dialog.
        assertTrue(again.getBooleanExtra("ShowDialog", false))
        val sheet = sheets().single()
        assertEquals(iso(day(1)), sheet.at("date"))
        assertEquals("08:00 AM", sheet.at("startTimeDetails.startTime"))
        assertEquals("04:30 PM", sheet.at("endTimeDetails.endTime"))
        // The start location is the device fix from device().
        assertEquals("-41.25,174.75", sheet.at("startTimeDetails.location.latlong"))
        assertEquals("Site visit", sheet.at("notes"))
        assertEquals("None", sheet.at("leaveType"))
        open(AddTimeSheetDate::class.java, again)
        assertEquals("Today's TimeSheet had been successfully submitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun addDayChecksAndSavesStartOnly() {
        session("addstart")
        device()
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(0)))
        // Confirm and sign-off are both refused until a start time exists, and nothing is saved.
        add.click(R.id.btConfirm)
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())
        add.click(R.id.btSignOff)
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())
        assertTrue(sheets().isEmpty())

        add.click(R.id.btSignIn)
        TestHost.pickTime(add, 7, 45)
        // A start alone can be confirmed; it saves a row with no endTimeDetails and leaves the
        // screen open.
        add.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Start time has been saved." }
        val started = sheets().single()
        assertEquals("07:45 AM", started.at("startTimeDetails.startTime"))
        assertNull(started.get("endTimeDetails"))
        assertEquals("-41.25,174.75", started.at("startTimeDetails.location.latlong"))
        assertFalse(add.isFinishing)
        // A second confirm updates the same row rather than adding one, as single() shows.
        add.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Today's TimeSheet successfully updated" }
        add.click(R.id.btSignOff)
        TestHost.pickTime(add, 15, 0)
        // Once an end is picked, confirm saves it and leaves the screen.
        add.click(R.id.btConfirm)
        TestHost.waitForStart(add)!!
        assertEquals("03:00 PM", sheets().single().at("endTimeDetails.endTime"))
    }

    @Test
    fun addDaySickAfterSavedStartIsSentAndCanBeTurnedOff() {
        session("sickstart")
        device()
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(0)))
        add.click(R.id.btSignIn)
        TestHost.pickTime(add, 7, 45)
        add.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Start time has been saved." }
        add.click(R.id.sick)
        // Closes the sick dialog through its own button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOhk).performClick()
        // Confirming after turning sick on sends leaveType "Sick" to the already-saved row.
        add.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Today's TimeSheet successfully updated" }
        assertEquals("Sick", sheets().single().at("leaveType"))
        val cal = open(CalenderActivity::class.java)
        val list = cal.findViewById<RecyclerView>(R.id.recylerView_id_weekly)
        TestHost.idleUntil { list.adapter != null }
        // The sick row still shows its saved start in the calendar.
        assertEquals("07:45 AM", TestHost.texts(list.laidOut()).first())

        // Turning sick off re-enables sign-in and brings the saved start back into the label.
        add.click(R.id.sick)
        assertFalse(add.findViewById<Switch>(R.id.sick).isChecked)
        assertTrue(add.findViewById<View>(R.id.btSignIn).isEnabled)
        assertEquals("07:45 AM", add.text(R.id.tvTimeSignedIn))
    }

    @Test
    fun addDayBackFromLocationSettingsKeepsTheDate() {
        session("gps")
        device()
        // With GPS off, opening the screen shows a dialog whose positive button opens location
        // settings.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(1)))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val settings = TestHost.waitForStart(add)
        // Returning from settings cancelled makes the screen start itself again.
        shadowOf(add).receiveResult(settings, Activity.RESULT_CANCELED, null)
        val again = open(AddTimeSheetDate::class.java, TestHost.waitForStart(add))
        // The restarted screen keeps the original day.
        assertEquals(SimpleDateFormat("EEEE  dd-MMMM").format(day(1).toDate()), again.text(R.id.tvWEnd))
    }

    @Test
    fun addDayFromFixWithoutAddress_confirmEarlyThenStartAndEnd_opensInUpdateAndSaves() {
        session("early")
        device()
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(0)))
        // An early confirm is refused but does not block the later start and end.
        add.click(R.id.btConfirm)
        assertEquals("Please select start time...", ShadowToast.getTextOfLatestToast())
        add.click(R.id.btSignIn)
        TestHost.pickTime(add, 9, 5)
        add.click(R.id.btSignOff)
        TestHost.pickTime(add, 17, 35)
        add.click(R.id.btConfirm)
        TestHost.waitForStart(add)!!
        val sheet = sheets().single()
        assertEquals("-41.25,174.75", sheet.at("startTimeDetails.location.latlong"))
        // Both ends save the device fix.
        assertEquals("-41.25,174.75", sheet.at("endTimeDetails.location.latlong"))
        // The saved row, with both times, opens in Update and saves a note change.
        val edit = update(sheet)
        edit.findViewById<TextView>(R.id.notes).text = "Checked"
        edit.click(R.id.btConfirm)
        assertEquals(CalenderActivity::class.java.name, TestHost.waitForStart(edit)?.component?.className)
        assertEquals("Checked", sheets().single().at("notes"))
    }

    @Test
    fun addDaySickDialogLinksWholePhoneAndCloses() {
        session("sick")
        // The phone number is read from the current user's stored settings.
        CurrentUser.setEmployerPhoneNumber(app, "64215550143")
        val add = open(AddTimeSheetDate::class.java, Intent(app, AddTimeSheetDate::class.java).putExtra("DATE_", day(0)))
        add.click(R.id.sick)
        val dialog = ShadowDialog.getLatestDialog()
        val ins = dialog.findViewById<TextView>(R.id.tvInsWithPhone).text as Spanned
        val span = ins.getSpans(0, ins.length, ClickableSpanSignIn::class.java).single()
        // Exactly one span, covering all of the stored number.
        assertEquals("64215550143", ins.subSequence(ins.getSpanStart(span), ins.getSpanEnd(span)).toString())
        // The dialog's own button closes it.
        dialog.findViewById<View>(R.id.tvOhk).performClick()
        assertFalse(dialog.isShowing)
    }
}
