/*
 * Robolectric tests for the employee side of clients, projects and project hours, and for the
 * project stopwatch that creates and ends a timesheet. Each test first calls session to make a
 * signed-in employee with a unique id, so sheets() sees only that test's timesheets in the shared
 * TestHost backend. Tests seed timesheets for the refit project, open screens either through
 * intents captured with TestHost.waitForStart or from projectIntent, and then drive lists, dialogs
 * and time pickers. Most checks read the backend's timesheet JSON through the at helper, or the
 * texts of fully laid-out lists through rows.
 */
package com.pelnemex.sheet

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.MyWork.StopWatch
import com.pelnemex.sheet.employee.activity.ClientsActivity
import com.pelnemex.sheet.employee.activity.ProjectActivity
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import com.pelnemex.sheet.fragment.HoursPager
import com.pelnemex.sheet.fragment.InfoPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

/** Jobs 8 (clients, projects, project hours) and 9 (project stopwatch). */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Employer id that the session's employee is attached to.
     */
    private val employer = "er7f3a91c2d4"
    /**
     * Id of the project that every seeded timesheet and projectIntent refer to.
     */
    private val refit = "pr2e6f0b91"
    /**
     * Set by session, which each test calls first; reading it before that throws.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        TestHost.connect()
        Loader.instance = null
    }

    private fun session(tag: String) {
        // System.nanoTime makes the id differ from one run and test to the next, so earlier rows
        // in the backend never match.
        me = "employee$tag${System.nanoTime()}"
        TestHost.addEmployeeSignedIn(me, "Test $tag", employer)
    }

    /**
     * Filters under the backend's lock and returns a list, so later changes to the backend don't
     * alter the result.
     */
    private fun sheets(): List<JsonObject> = synchronized(TestHost.backend) { TestHost.backend.timesheets.filter { it.get("employeeId")?.asString == me } }
    /**
     * Walks a dotted path through nested objects, so "endTimeDetails.endTime" reads endTime inside
     * endTimeDetails; any missing step gives null.
     */
    private fun JsonObject.at(path: String) = path.split('.').fold(this as com.google.gson.JsonElement?) { o, k -> o?.asJsonObject?.get(k) }?.asString

    /**
     * The timesheet id is "ts" + daysAgo + me, so each session gets one sheet per day offset and
     * the id can be matched afterwards.
     */
    private fun addSheet(daysAgo: Int, start: String, end: String, lunch: Boolean) = synchronized(TestHost.backend) {
        TestHost.backend.timesheets.add(JsonParser.parseString("""{"timesheetId":"ts$daysAgo$me","employeeId":"$me","projectId":"$refit",
            "date":"${iso(daysAgo)}","isLunchBreak":$lunch,"notes":"","startTimeDetails":{"startTime":"$start","location":{"latlong":"1.5,2.5"}},
            "endTimeDetails":{"endTime":"$end","location":{"latlong":"1.5,2.5"}}}""").asJsonObject)
        "ts$daysAgo$me"
    }

    /**
     * A new Calendar at the current time moved back daysAgo days, in the default time zone.
     */
    private fun day(daysAgo: Int) = Calendar.getInstance().apply { add(Calendar.DATE, -daysAgo) }
    private fun iso(daysAgo: Int) = SimpleDateFormat("yyyy-MM-dd").format(day(daysAgo).time)
    private fun weekday(daysAgo: Int) = SimpleDateFormat("EEEE").format(day(daysAgo).time)
    /**
     * Moves forward to the next Sunday, or stays if the day already is one, and formats it as
     * dd/MM/yyyy; this is the week label the Hours tab shows.
     */
    private fun sunday(daysAgo: Int) = SimpleDateFormat("dd/MM/yyyy")
        .format(day(daysAgo).apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) add(Calendar.DATE, 1) }.time)

    private fun <T : Activity> open(c: Class<T>, i: Intent?): T = Robolectric.buildActivity(c, i).setup().get()

    /** Lays the list out tall enough for all its rows to be bound, as scrolling through it would. */
    private fun rows(rv: RecyclerView) = TestHost.laidOut(rv, 1080, 8000)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Finds the tab fragment by class and returns its view; it throws if that fragment has no view
     * yet.
     */
    private fun Detail_Task_Pagr.tab(c: Class<*>) = supportFragmentManager.fragments.first { c.isInstance(it) }.requireView()

    @Test
    fun clientsProjectsAndProjectHours() {
        session("hours")
        // 09:00 AM to 05:30 PM is 8 h 30 min, and with lunch taken it counts as 8.00 hours.
        val now = addSheet(0, "09:00 AM", "05:30 PM", true)
        // Seven days back puts this sheet in the previous week; 07:00 AM to 11:15 AM without lunch
        // shows as 4.15.
        val earlier = addSheet(7, "07:00 AM", "11:15 AM", false)
        val clients = open(ClientsActivity::class.java, null)
        val clientList = clients.findViewById<RecyclerView>(R.id.rvClientList)
        TestHost.idleUntil { clientList.adapter != null }
        assertEquals(listOf("Northgate Library", "Riverside Dental"), TestHost.texts(rows(clientList)))
        // Opening Northgate Library's projects; the next screen is built from the intent this tap
        // starts.
        clientList.getChildAt(0).performClick()

        val projects = open(ProjectActivity::class.java, TestHost.waitForStart(clients))
        assertEquals("Northgate Library", projects.text(R.id.tvEmployeeName))
        val projectList = projects.findViewById<RecyclerView>(R.id.rvProjectList)
        TestHost.idleUntil { projectList.adapter != null }
        // Each project row shows its status, its name and a date, in that order.
        assertEquals(listOf("In Progress", "Reading room refit", "2024-02-05", "Completed", "Roof gutter repair", "2023-11-06"), TestHost.texts(rows(projectList)))
        projectList.getChildAt(0).performClick()

        val detail = open(Detail_Task_Pagr::class.java, TestHost.waitForStart(projects))
        assertEquals("Reading room refit", detail.text(R.id.headers))
        assertEquals(listOf("Reading room refit", "In Progress", "320", "2024-02-05", "2024-09-30", "12 Quay Street, Northgate",
            "New shelving and lighting on level 1.", "Add time", "Complete"), TestHost.texts(detail.tab(InfoPager::class.java)))
        // The info icon opens a dialog with the client's details; empty texts are dropped before
        // comparing.
        detail.click(R.id.icInfo)
        assertEquals(listOf("Northgate Library", "facilities@northgate.example.com", "2025550178", "12 Quay Street, Northgate",
            "Access through the loading bay; sign in at reception.", "OK"), TestHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isNotEmpty() })

        val hours = detail.tab(HoursPager::class.java) as RecyclerView
        TestHost.idleUntil { hours.adapter != null }
        // One block per week, headed by the Sunday that ends it, then the weekday, start, end and
        // hours; the hours are hours.minutes, so 4 h 15 min is "4.15" and not a decimal.
        assertEquals(listOf("Project Hours (Weekend:${sunday(0)})", weekday(0), "09:00 AM", "05:30 PM", "  8.00", "Total:  8.00",
            "Project Hours (Weekend:${sunday(7)})", weekday(7), "07:00 AM", "11:15 AM", "  4.15", "Total:  4.15"), TestHost.texts(rows(hours)))
        // findViewById returns the first row's view, which is today's sheet.
        hours.findViewById<View>(R.id.clicklays).performClick()
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("8 hours 00 min", edit.findViewById<TextView>(R.id.wrkHrs).text.toString())
        edit.findViewById<TextView>(R.id.tiNotes).text = "Shelving done"
        edit.findViewById<View>(R.id.btSaveTimesheet).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully updated" }
        // Saving the edit dialog must write the notes onto the edited sheet only.
        assertEquals("Shelving done", sheets().first { it.at("timesheetId") == now }.at("notes"))
        assertFalse(edit.isShowing)

        // The tab view is looked up again, as the hours list is reloaded after the save.
        val reloaded = detail.tab(HoursPager::class.java) as RecyclerView
        TestHost.idleUntil { reloaded.adapter != null }
        rows(reloaded).findViewById<View>(R.id.clicklays).performClick()
        // Deleting the first row must leave only the earlier week's sheet.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.deletenow).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully delete" }
        assertEquals(listOf(earlier), sheets().map { it.at("timesheetId") })
    }

    /** The project screen's intent, as the project list starts it for the refit project. */
    private fun projectIntent() = Intent(app, Detail_Task_Pagr::class.java)
        .putExtra("project_data", synchronized(TestHost.backend) { TestHost.backend.projects.first { it.get("id").asString == refit }.toString() })

    private fun projectScreen() = Robolectric.buildActivity(Detail_Task_Pagr::class.java, projectIntent())

    @Test
    fun projectTabsAreRebuiltWhenTheScreenIsRecreated() {
        session("turn")
        addSheet(0, "09:00 AM", "05:30 PM", true)
        val screen = projectScreen().setup()
        TestHost.idleUntil { (screen.get().tab(HoursPager::class.java) as RecyclerView).adapter != null }
        // recreate destroys the activity and builds a new one, so the tabs must be made again and
        // load their data afresh.
        val detail = screen.recreate().get()
        assertEquals("Reading room refit", TestHost.texts(detail.tab(InfoPager::class.java)).first())
        val hours = detail.tab(HoursPager::class.java) as RecyclerView
        TestHost.idleUntil { hours.adapter != null }
        // drop(1) skips the week header; the next three texts are today's weekday, start and end.
        assertEquals(listOf(weekday(0), "09:00 AM", "05:30 PM"), TestHost.texts(rows(hours)).drop(1).take(3))
    }

    @Test
    fun leavingTheProjectBeforeItsHoursArrive() {
        session("leave")
        addSheet(0, "09:00 AM", "05:30 PM", true)
        val screen = synchronized(TestHost.backend) { // the hours reply waits until the screen is gone
            projectScreen().setup().also { s -> TestHost.idleUntil { s.get().supportFragmentManager.fragments.any { it is HoursPager && it.view != null } } }
                .pause().stop().destroy()
        }
        // Gives the held reply time to arrive after the screen is destroyed.
        TestHost.idleUntil(1000)
        assertTrue(screen.get().isDestroyed)
    }

    /** The project's screen on a phone with a location fix, lunch by default when [lunchByDefault], location permission given when [granted]. */
    private fun detail(lunchByDefault: Boolean = false, granted: Boolean = true): Detail_Task_Pagr {
        // Without this the location permission is left ungranted, which
        // stopwatchDoesNotAskAgainAfterLocationIsDenied relies on.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This fix is the point the stopwatch saves, checked later as "-36.5,174.25".
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = -36.5; longitude = 174.25 })
        // With lunch by default, a sheet saved without lunch opens in the edit dialog with the 30
        // min already taken off.
        CurrentUser.setIsLunchBreakByDefault(app, lunchByDefault)
        return open(Detail_Task_Pagr::class.java, projectIntent())
    }

    /** The Hours tab once loaded, laid out whole. */
    private fun Detail_Task_Pagr.hours(): RecyclerView {
        val hours = tab(HoursPager::class.java) as RecyclerView
        TestHost.idleUntil { hours.adapter != null }
        return rows(hours)
    }

    /** Taps the edit dialog's start or end [button] (a location fix and the time picker) and picks [h]:[m]. */
    private fun Dialog.pick(button: Int, h: Int, m: Int) {
        // The button first gets a location fix, and the 500 ms wait lets that finish before the
        // time picker is read.
        findViewById<View>(button).performClick()
        TestHost.idleUntil(500)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
    }

    @Test
    fun openTimesheetSavedWithoutFix_reopensAndTakesLunch() {
        session("nofix")
        // The sheet has no end and no location at all, only a start time.
        synchronized(TestHost.backend) {
            TestHost.backend.timesheets.add(JsonParser.parseString("""{"timesheetId":"open$me","employeeId":"$me","projectId":"$refit",
                "date":"${iso(0)}","isLunchBreak":false,"notes":"","startTimeDetails":{"startTime":"09:00 AM"}}""").asJsonObject)
        }
        val detail = detail()
        detail.hours().findViewById<View>(R.id.clicklays).performClick()
        // The first save is made with no changes; the test then checks the sheet still opens,
        // still without an end.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btSaveTimesheet).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully updated" }
        // Clears the first save's toast so the next wait needs a new one.
        ShadowToast.reset()
        detail.hours().findViewById<View>(R.id.clicklays).performClick()
        val edit = ShadowDialog.getLatestDialog()
        // "End" is the label shown while no end time is set.
        assertEquals("End", edit.findViewById<TextView>(R.id.endTime).text.toString())
        edit.findViewById<View>(R.id.cbLunchFS).performClick()
        edit.findViewById<View>(R.id.btSaveTimesheet).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully updated" }
        assertEquals("true", sheets().single().at("isLunchBreak"))
        // Saving with lunch must not add an end to a sheet that has none.
        assertNull(sheets().single().get("endTimeDetails"))
    }

    @Test
    fun secondTimesheetEdited_keepsItsOwnLunchAndFixTime() {
        session("second")
        addSheet(0, "09:00 AM", "05:30 PM", true)
        val other = addSheet(7, "07:00 AM", "11:15 AM", false)
        // The later-opened sheet gets its own start actualTime, which must survive the edit.
        synchronized(TestHost.backend) { sheets().first { it.at("timesheetId") == other }.getAsJsonObject("startTimeDetails").addProperty("actualTime", "07:02 AM") }
        val detail = detail()
        val hours = detail.hours()
        hours.getChildAt(0).findViewById<View>(R.id.clicklays).performClick()
        val first = ShadowDialog.getLatestDialog()
        // A start time picked on the first sheet and then discarded with the back arrow must not
        // carry over into the next dialog.
        first.pick(R.id.sLocation, 9, 0)
        first.findViewById<View>(R.id.back_arrows).performClick()
        hours.getChildAt(1).findViewById<View>(R.id.clicklays).performClick()
        val edit = ShadowDialog.getLatestDialog()
        edit.pick(R.id.eLocation, 12, 0)
        // 07:00 AM to 12:00 PM without lunch is 5 h 00 min; a lunch or start time left from the
        // first dialog would change this.
        assertEquals("5 hours 00 min", edit.findViewById<TextView>(R.id.wrkHrs).text.toString())
        edit.findViewById<View>(R.id.btSaveTimesheet).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully updated" }
        val saved = sheets().first { it.at("timesheetId") == other }
        assertEquals("12:00 PM", saved.at("endTimeDetails.endTime"))
        // The fix time stored on the start must be kept after saving a new end.
        assertEquals("07:02 AM", saved.at("startTimeDetails.actualTime"))
    }

    @Test
    fun lunchByDefault_repickedEndKeepsTheDeduction() {
        session("bydefault")
        addSheet(0, "09:00 AM", "05:00 PM", false)
        val detail = detail(lunchByDefault = true)
        detail.hours().findViewById<View>(R.id.clicklays).performClick()
        val edit = ShadowDialog.getLatestDialog()
        // 09:00 AM to 05:00 PM is 8 h, less the 30 min lunch taken by default, giving 7 h 30 min.
        assertEquals("7 hours 30 min", edit.findViewById<TextView>(R.id.wrkHrs).text.toString())
        edit.pick(R.id.eLocation, 17, 30)
        // 09:00 AM to 05:30 PM is 8 h 30 min; lunch is still taken off after the new end is
        // picked, giving 8 h 00 min.
        assertEquals("8 hours 00 min", edit.findViewById<TextView>(R.id.wrkHrs).text.toString())
    }

    @Test
    fun weeksScrolledAwayAndBackShowTheirRowsOnce() {
        session("scroll")
        // Six sheets a week apart, so the list has six week blocks.
        for (week in 0..5) addSheet(7 * week, "08:00 AM", "12:00 PM", false)
        val hours = detail().hours()
        val shown = TestHost.texts(hours)
        // A 300 px tall list shows only a few rows, so scrolling must recycle and rebind them.
        TestHost.laidOut(hours, 1080, 300)
        // Thirty steps of 150 px is 4500 px down, then the same back up.
        repeat(30) { hours.scrollBy(0, 150) }
        repeat(30) { hours.scrollBy(0, -150) }
        // Laying the list out tall again must give the same texts, with no week's rows shown twice
        // or lost.
        assertEquals(shown, TestHost.texts(rows(hours)))
    }

    private fun stopWatch() = open(StopWatch::class.java, stopWatchStart()).also { assertEquals("Reading room refit", it.text(R.id.tvTitle)) }

    /** The Info tab's add button's intent, with location permission given when [granted]. */
    private fun stopWatchStart(granted: Boolean = true): Intent {
        val detail = detail(granted = granted)
        // The Info tab's add button starts the stopwatch; its intent is captured, not run.
        detail.tab(InfoPager::class.java).findViewById<View>(R.id.addtask).performClick()
        return TestHost.waitForStart(detail)!!
    }

    @Test
    fun stopwatchStartsThenStopsWork() {
        session("watch")
        val watch = stopWatch()
        watch.click(R.id.btnPlay)
        // The time picker's choice becomes the start time shown as "09:00 AM".
        TestHost.pickTime(watch, 9, 0)
        assertEquals("09:00 AM", watch.text(R.id.tvTimeSignedIn))
        watch.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Timesheet created Successfully" }
        val started = sheets().single()
        assertEquals(refit, started.at("projectId"))
        assertEquals(iso(0), started.at("date"))
        assertEquals("-36.5,174.25", started.at("startTimeDetails.location.latlong"))
        assertNull(started.get("endTimeDetails"))
        // After the start is saved, the stopwatch stays open to take the end.
        assertFalse(watch.isFinishing)

        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 17, 30)
        // 09:00 AM to 05:30 PM without lunch is 8 h 30 min.
        assertEquals("8 hours 30 min", watch.text(R.id.tvHours))
        watch.click(R.id.btConfirm)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully updated" }
        assertEquals(started.at("timesheetId"), sheets().single().at("timesheetId"))
        assertEquals("05:30 PM", sheets().single().at("endTimeDetails.endTime"))
        // Saving the end updates the same sheet and closes the screen.
        assertTrue(watch.isFinishing)
    }

    @Test
    fun stopwatchKeepsOnlyAcceptedTimesAndFollowsNewStart() {
        session("watchpick")
        val watch = stopWatch()
        watch.click(R.id.btnPlay)
        TestHost.pickTime(watch, 9, 0)
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 17, 0)
        // A start of 18:00 comes after the 17:00 end, so it is refused with the toast and the
        // start stays 09:00 AM.
        watch.click(R.id.btnPlay)
        TestHost.pickTime(watch, 18, 0)
        assertEquals("EndTime is greater then StartTime.", ShadowToast.getTextOfLatestToast())
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 17, 30)
        assertEquals("05:30 PM", watch.text(R.id.tvTimeSignedOff))
        // An end of 08:00 AM comes before the 09:00 AM start, so it is refused and 05:30 PM stays.
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 8, 0)
        watch.click(R.id.btnPlay)
        TestHost.pickTime(watch, 10, 0)
        // A new start of 10:00 AM is accepted, and the hours follow it: 10:00 AM to 05:30 PM is 7
        // h 30 min.
        assertEquals(listOf("10:00 AM", "05:30 PM", "7 hours 30 min"),
            listOf(watch.text(R.id.tvTimeSignedIn), watch.text(R.id.tvTimeSignedOff), watch.text(R.id.tvHours)))
    }

    @Test
    @Config(qualifiers = "es-rES")
    fun stopwatchTakesPickedTimesInAnotherLanguage() {
        session("watches")
        val watch = stopWatch()
        watch.click(R.id.btnPlay)
        TestHost.pickTime(watch, 9, 0)
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 17, 30)
        // Even under the es-ES locale, the picked times must be shown and counted in this format.
        assertEquals("05:30 PM", watch.text(R.id.tvTimeSignedOff))
        assertEquals("8 hours 30 min", watch.text(R.id.tvHours))
    }

    @Test
    fun stopwatchDoesNotAskAgainAfterLocationIsDenied() {
        session("watchdeny")
        val watch = Robolectric.buildActivity(StopWatch::class.java, stopWatchStart(granted = false)).setup()
        val asked = shadowOf(watch.get()).lastRequestedPermission
        // Answers the screen's own permission request with a denial, using its request code and
        // permissions.
        watch.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        watch.pause().resume()
        // assertSame shows that no new request was made after the pause and resume.
        assertSame(asked, shadowOf(watch.get()).lastRequestedPermission)
    }

    @Test
    fun stopwatchBackFromLocationSettingsKeepsTheProject() {
        session("watchgps")
        val watch = Robolectric.buildActivity(StopWatch::class.java, stopWatchStart()).setup()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With GPS turned off, resuming the screen shows a dialog; its positive button starts the
        // location settings.
        watch.pause().resume()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Returning RESULT_OK from settings makes the screen start a stopwatch again.
        shadowOf(watch.get()).receiveResult(TestHost.waitForStart(watch.get()), Activity.RESULT_OK, null)
        // The restarted stopwatch must still carry the refit project.
        assertEquals("Reading room refit", open(StopWatch::class.java, TestHost.waitForStart(watch.get())).text(R.id.tvTitle))
    }

    @Test
    fun stopwatchTimeRulesAndLunch() {
        session("watchrules")
        val watch = stopWatch()
        watch.click(R.id.btConfirm)
        assertEquals("Please Select Start Time ", ShadowToast.getTextOfLatestToast())
        watch.click(R.id.btnPlay)
        TestHost.pickTime(watch, 9, 0)
        watch.click(R.id.btnStop)
        // 08:00 AM is before the 09:00 AM start, so the end is refused and stays "End".
        TestHost.pickTime(watch, 8, 0)
        assertEquals("EndTime is greater then StartTime.", ShadowToast.getTextOfLatestToast())
        assertEquals("End", watch.text(R.id.tvTimeSignedOff))
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 9, 20)
        // 09:00 AM to 09:20 AM is 0 h 20 min.
        assertEquals("0 hours 20 min", watch.text(R.id.tvHours))
        val lunch = watch.findViewById<Switch>(R.id.swLunchBreak)
        // The lunch switch stays off for a 20 min shift and turns on for the 8 h 30 min one below.
        assertFalse(lunch.isEnabled)
        watch.click(R.id.btnStop)
        TestHost.pickTime(watch, 17, 30)
        assertTrue(lunch.isEnabled)
        lunch.performClick()
        // Taking lunch removes 30 min from 8 h 30 min.
        assertEquals("8 hours 0 min", watch.text(R.id.tvHours))
        watch.click(R.id.btConfirm)
        TestHost.idleUntil { watch.isFinishing }
        assertEquals("true", sheets().single().at("isLunchBreak"))
        assertEquals("05:30 PM", sheets().single().at("endTimeDetails.endTime"))
    }
}
