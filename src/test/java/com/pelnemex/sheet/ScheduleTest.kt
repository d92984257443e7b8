/*
 * Tests the employee weekly schedule screen against users and rosters placed in the shared fake
 * backend. Each test signs a user in, seeds rosters for a chosen week, builds ScheduleActivity and
 * reads each day row back as its visible texts. Week boundaries and the header label are computed
 * here from the run date, so the assertions hold on any day. Every backend change is wrapped in
 * synchronized(backend), because the test polls while the screen's loads are pending.
 */
package com.pelnemex.sheet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.ScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar

/** Job 10 (schedule) and the rule that matches roster ids to employee names. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val backend get() = TestHost.backend

    @Before
    fun setUp() {
        TestHost.connect()
        // Resets the shared Loader singleton so dialog checks see only what this test's activity
        // opens.
        Loader.instance = null
    }

    /**
     * Returns the user with this email, matched case-insensitively, or creates and stores one with
     * a nanoTime-based id. An employerId is added only when one is given and none is set yet, so a
     * reused user keeps its first employer.
     */
    private fun user(email: String, name: String, type: String, employer: String?): JsonObject = synchronized(backend) {
        backend.users.find { it.get("emailAddress")?.asString.equals(email, true) } ?: JsonObject().apply {
            addProperty("id", "staff" + System.nanoTime()); addProperty("userType", type)
            addProperty("fullName", name); addProperty("emailAddress", email); backend.users.add(this)
        }
    }.apply { if (employer != null && get("employerId") == null) addProperty("employerId", employer) }

    /**
     * The user must already have an employerId; for a user created with a null employer, get
     * returns null and asString throws.
     */
    private fun session(me: JsonObject) = TestHost.signInWithToken(me.get("id").asString, me.get("employerId").asString)

    private fun roster(json: String) = synchronized(backend) { backend.rosters.add(JsonParser.parseString(json).asJsonObject) }

    /**
     * Monday of the current week as Calendar defines it for the default locale, moved back
     * weeksBack whole weeks. On a Wednesday with weeksBack 1, this is the Monday nine days
     * earlier.
     */
    private fun monday(weeksBack: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); add(Calendar.DATE, -7 * weeksBack) }

    private fun weekLabel(weeksBack: Int): String {
        fun f(c: Calendar): String {
            // Ordinal suffix by day of month: 1, 21 and 31 take st; 2 and 22 take nd; 3 and 23
            // take rd. Every other day, including 11, 12 and 13, takes th, so the 1st reads as
            // 01st.
            val suffix = when (c.get(Calendar.DAY_OF_MONTH)) { 1, 21, 31 -> "st"; 2, 22 -> "nd"; 3, 23 -> "rd"; else -> "th" }
            return SimpleDateFormat("dd'$suffix' MMM").format(c.time)
        }
        val start = monday(weeksBack)
        // f(start) is evaluated before apply moves the same Calendar six days forward, so the
        // first half keeps the Monday. A week starting on the 1st yields a label such as 01st Mar
        // - 07th Mar.
        return f(start) + " - " + f(start.apply { add(Calendar.DATE, 6) })
    }

    /** The seven day rows of the week as the user reads them, each as its visible texts. */
    private fun days(a: ScheduleActivity): List<List<String>> {
        val rv = a.findViewById<RecyclerView>(R.id.rvScheduleList)
        // Returns an empty list while the adapter is unset or the list is hidden, which lets
        // callers poll with isNotEmpty.
        if (rv.adapter == null || rv.visibility != View.VISIBLE) return emptyList()
        // The 9000-pixel height gives room for all seven rows, so child index equals day index,
        // Monday being 0.
        TestHost.laidOut(rv, 1080, 9000)
        return (0 until rv.childCount).map { TestHost.texts(rv.getChildAt(it)) }
    }

    private fun ScheduleActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ScheduleActivity.label() = findViewById<TextView>(R.id.tvshowDate).text.toString()

    @Test
    fun scheduleShowsWeekRostersWithNames() {
        val employer = "er7f3a91c2d4"
        val sam = user("sam.ortiz@example.com", "Sam Ortiz", "Employee", employer)
        val lee = user("lee.chan@example.com", "Lee Chan", "Employee", employer)
        session(user("schedule@example.com", "Schedule", "Employee", employer))
        // The expected crew text lists the two employees in their order in the backend user list,
        // joined by a spaced comma.
        val crew = synchronized(backend) { listOf(sam, lee).sortedBy { backend.users.indexOf(it) } }.joinToString(" , ") { it.get("fullName").asString }
        val samName = sam.get("fullName").asString
        // The weekStartDate is last week's Monday, so this roster must appear after moving back a
        // week and vanish after moving forward again.
        roster("""{"id":"roster1","employerId":"$employer","weekStartDate":"${SimpleDateFormat("yyyy-MM-dd").format(monday(1).time)}",
            "roleName":"handover","roleColor":"violet","roleDescription":"Last week only","employeeEmailAddresses":["lee.chan@example.com"],
            "schedules":[{"day":6,"startTime":"08:00","endTime":"12:00"}]}""")

        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        assertEquals(weekLabel(0), schedule.label())
        TestHost.idleUntil { days(schedule).isNotEmpty() }
        val week = days(schedule)
        // The Monday, Tuesday and Friday shifts come from backend data this test does not add. The
        // Monday and Friday rows carry a role, a place and the whole crew; the Tuesday row names
        // one employee.
        assertEquals(listOf("Monday", "07:30 AM - 04:00 PM", "Site crew", "Northgate Library reading room", crew), week[0])
        assertEquals(listOf("Tuesday", "05:00 PM - 09:00 PM", samName), week[1])
        assertEquals(listOf("Friday", "07:30 AM - 01:00 PM", "Site crew", "Northgate Library reading room", crew), week[4])
        assertEquals(listOf("Saturday", "No shift"), week[5])

        schedule.click(R.id.cvPrev)
        assertEquals(weekLabel(1), schedule.label())
        TestHost.idleUntil { days(schedule).getOrNull(5)?.contains("handover") == true }
        // The roster's day 6 shows on the Saturday row, index 5, so roster days count Monday as 1.
        assertEquals(listOf("Saturday", "08:00 AM - 12:00 PM", "handover", "Last week only", lee.get("fullName").asString), days(schedule)[5])
        // Monday is the same in both weeks, so its rows do not depend on the week being shown.
        assertEquals(week[0], days(schedule)[0])

        schedule.click(R.id.cvNext)
        assertEquals(weekLabel(0), schedule.label())
        // Waiting for Saturday to read No shift again shows that last week's roster was cleared,
        // not merely joined by this week's rows.
        TestHost.idleUntil { days(schedule).getOrNull(5) == listOf("Saturday", "No shift") }
        assertEquals(week, days(schedule))
    }

    @Test
    fun daysScrolledAwayAndBackShowTheirShiftsOnce() {
        val employer = "er7f3a91c2d4"
        user("sam.ortiz@example.com", "Sam Ortiz", "Employee", employer)
        user("lee.chan@example.com", "Lee Chan", "Employee", employer)
        session(user("scroll@example.com", "Scroll", "Employee", employer))
        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        TestHost.idleUntil { days(schedule).isNotEmpty() }
        val week = days(schedule)
        val rv = TestHost.laidOut(schedule.findViewById(R.id.rvScheduleList), 1080, 300)
        // Scrolls a 300-pixel viewport 4500 pixels down and back, so rows are recycled and
        // rebound. The final read must equal the first, with no shift shown twice.
        repeat(30) { rv.scrollBy(0, 150) }
        repeat(30) { rv.scrollBy(0, -150) }
        assertEquals(week, days(schedule))
    }

    @Test
    fun noEmployeesClosesLoader() {
        val me = user("alone@example.com", "Alone", "Employee", null)
        // The employer id is unique to this run, so no employees match it, and the loader dialog
        // must still be closed.
        TestHost.signInWithToken(me.get("id").asString, "er-gone-${System.nanoTime()}")
        Robolectric.buildActivity(ScheduleActivity::class.java).setup()
        // Passes when no Loader exists or its dialog is not showing.
        TestHost.idleUntil { Loader.instance?.dialog?.isShowing != true }
        assertFalse(Loader.instance?.dialog?.isShowing == true)
    }

    @Test
    fun rosterNamesMatchedByIdAndEmptyWeek() {
        // The employer's own id becomes the employerId of both employees and of both rosters.
        val boss = user("boss@example.com", "Boss", "Employer", null).get("id").asString
        val ann = user("ann@example.com", "Ann", "Employee", boss)
        user("ben@example.com", "Ben", "Employee", boss)
        session(ann)
        val week = SimpleDateFormat("yyyy-MM-dd").format(monday(0).time)
        roster("""{"id":"roster2","employerId":"$boss","weekStartDate":"$week","roleName":"Crew","roleColor":"pink",
            "roleDescription":"Ben only","employeeEmailAddresses":["ben@example.com"],"schedules":[{"day":2,"startTime":"09:00","endTime":"17:00"}]}""")
        // This roster names a single employeeEmailAddress instead of the list field and has no
        // role, so its shift shows only the time and the name.
        roster("""{"id":"roster3","employerId":"$boss","weekStartDate":"$week","employeeEmailAddress":"ann@example.com",
            "schedules":[{"day":2,"startTime":"13:00","endTime":"14:30"}]}""")

        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        TestHost.idleUntil { days(schedule).isNotEmpty() }
        // Both rosters' day-2 shifts share the Tuesday row. Each is followed by the name matched
        // from its email, while the role and description appear only for the roster that sets
        // them.
        assertEquals(listOf("Tuesday", "09:00 AM - 05:00 PM", "Crew", "Ben only", "Ben", "01:00 PM - 02:30 PM", "Ann"), days(schedule)[1])
        // With rosters in the week, the empty-week text stays hidden.
        assertEquals(View.GONE, schedule.findViewById<View>(R.id.tvNoRoaster).visibility)

        schedule.click(R.id.cvPrev)
        // The employer is new to this test, so last week has no rosters. The empty-week text shows
        // and the list is hidden.
        TestHost.idleUntil { schedule.findViewById<View>(R.id.tvNoRoaster).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, schedule.findViewById<View>(R.id.tvNoRoaster).visibility)
        assertEquals(View.GONE, schedule.findViewById<View>(R.id.rvScheduleList).visibility)
    }
}
