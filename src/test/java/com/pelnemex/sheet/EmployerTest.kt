/*
 * Robolectric tests for the employer screens, run against TestHost's in-process backend. They
 * cover the home activity's List/Map tabs, search and sign-out, the list fragment's add, remove
 * and open flows, and the per-employee weekly timesheet screen with its week arrows. Each test
 * seeds users and timesheets through TestHost and builds an activity. It then waits with
 * TestHost.idleUntil for the network replies before asserting on views. The private helpers at the
 * end lay a RecyclerView out at a fixed size and read the text of its child rows, so assertions
 * only see rows that were actually bound. Two tests use SlowNetwork's asked/answered sets and
 * release to destroy an activity between a request and its reply.
 */
package com.pelnemex.sheet

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norterix.Settings
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employer.EmployeeTimesheetActivity
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.fragment.ListFragment
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmployerTest {
    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * TestHost.connect runs before every test, and each test depends on it for the backend, the
     * users and the network.
     */
    @Before
    fun setUp() = TestHost.connect()

    @Test
    fun homeGetsTokenSwitchesTabsAndLogsOutInTwoSteps() {
        // withToken = false leaves the home screen to fetch the token itself; the next lines check
        // that it did.
        val boss = TestHost.signedInEmployer(withToken = false)
        val a = home()
        val token = CurrentUser.getAuthToken(a)!!
        assertTrue(token.startsWith("Barear "))
        // The backend keys tokens without the "Barear " prefix, and the stored value is the
        // employer's id.
        assertEquals(boss, TestHost.backend.tokens[token.removePrefix("Barear ")])
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("List", "Map"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        val close = a.findViewById<View>(R.id.ic_close)
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        // The close button is hidden while the Map tab is shown.
        assertEquals(View.GONE, close.visibility)
        a.findViewById<View>(R.id.ic_back).performClick()
        assertEquals(0, pager.currentItem)
        // Here a single click signs out, after ic_back returned from the Map tab; on a fresh home
        // screen the next test needs two clicks.
        close.performClick()
        assertEquals("Successfully signed out", ShadowToast.getTextOfLatestToast())
        assertFalse(CurrentUser.isUserLoggedIn(app))
        // Signing out starts LoginActivity and finishes the home screen, which the next assertion
        // checks.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun closeFirstSwitchesToLogoutThenSignsOut() {
        TestHost.signedInEmployer(withToken = false)
        val a = home()
        val close = a.findViewById<View>(R.id.ic_close)
        // The first click leaves the session and the activity intact; only the second click signs
        // out and finishes.
        close.performClick()
        assertTrue(CurrentUser.isUserLoggedIn(app))
        assertFalse(a.isFinishing)
        close.performClick()
        assertFalse(CurrentUser.isUserLoggedIn(app))
        assertTrue(a.isFinishing)
    }

    @Test
    fun refusedTokenTakesTheLoaderDown() {
        val boss = TestHost.signedInEmployer(withToken = false)
        // The stored password no longer matches the one kept on the device, so the token request
        // made at launch is refused.
        synchronized(TestHost.backend) { TestHost.storedUser(boss).addProperty("password", "changed1") } // changed on another phone
        // Clears the shared Loader so that a loader left over from an earlier test cannot decide
        // this test's result.
        Loader.instance = null
        Robolectric.buildActivity(MainEmployerActivity::class.java).setup()
        // A null Loader.instance also counts as not showing, so this wait ends whether the loader
        // was dismissed or never created.
        TestHost.idleUntil { Loader.instance?.dialog?.isShowing != true }
        // Repeats the wait's condition, so the test fails if idleUntil returned without the
        // condition holding.
        assertFalse(Loader.instance?.dialog?.isShowing == true)
    }

    @Test
    fun leavingHomeBeforeItsRepliesArrive() {
        TestHost.signedInEmployer(withToken = false)
        // Both of the home screen's startup requests are held back, so their replies arrive only
        // after the activity is gone.
        val held = arrayOf("users/getUserDetails", "timesheets/get")
        SlowNetwork(*held).use { net ->
            val home = Robolectric.buildActivity(MainEmployerActivity::class.java).setup()
            // Waits until both requests have actually been sent; destroying any earlier would not
            // test late replies.
            TestHost.idleUntil { net.asked.containsAll(held.toList()) }
            home.pause().stop().destroy()
            held.forEach(net::release)
            TestHost.idleUntil { net.answered.containsAll(held.toList()) }
            // Gives the released callbacks extra time on the main looper; the test passes only if
            // none of them throws against the destroyed activity.
            TestHost.idleUntil(500)
            assertTrue(home.get().isDestroyed)
        }
    }

    @Test
    fun employeesAreListedAddedRemovedAndOpened() {
        val boss = TestHost.signedInEmployer(withToken = false)
        // Ann is linked to the employer and Ben to none, so only Ann should be listed at first.
        val ann = TestHost.signUpEmployee("Ann Reyes", boss)
        val ben = TestHost.signUpEmployee("Ben Ortiz", null)
        val a = home()
        val list = listFragment(a)
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rcEnameList)
        TestHost.idleUntil { names(rv) == listOf("Ann Reyes") }
        assertEquals(listOf("Ann Reyes"), names(rv))
        list.requireView().findViewById<View>(R.id.tvAddEmployee).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Employees are added by their employeeCode, not by their name or id.
        dialog.findViewById<EditText>(R.id.edEmpCode).setText(ben["employeeCode"].asString)
        dialog.findViewById<View>(R.id.tvAdd).performClick()
        TestHost.idleUntil { names(rv).size == 2 }
        assertEquals(listOf("Ann Reyes", "Ben Ortiz"), names(rv))
        // The import is also persisted: Ben's stored employerId becomes the employer's id.
        assertEquals(boss, TestHost.storedUser(ben["id"].asString)["employerId"].asString)
        row(rv, "Ann Reyes").findViewById<View>(R.id.ivDelete).performClick()
        TestHost.idleUntil { names(rv) == listOf("Ben Ortiz") }
        assertEquals(listOf("Ben Ortiz"), names(rv))
        // Deleting a row unlinks that employee in the backend, which leaves employerId absent
        // rather than emptied.
        assertNull(TestHost.storedUser(ann["id"].asString)["employerId"])
        // Tapping a name opens that employee's timesheet and passes the id and name as extras.
        row(rv, "Ben Ortiz").findViewById<View>(R.id.tvEmployeeName).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(EmployeeTimesheetActivity::class.java.name, opened.component!!.className)
        assertEquals(ben["id"].asString, opened.getStringExtra("employee_id"))
        assertEquals("Ben Ortiz", opened.getStringExtra("employee_name"))
    }

    @Test
    fun removingTheLastEmployeeEmptiesTheList() {
        val boss = TestHost.signedInEmployer(withToken = false)
        TestHost.signUpEmployee("Cal Moss", boss)
        val rv = listFragment(home()).requireView().findViewById<RecyclerView>(R.id.rcEnameList)
        TestHost.idleUntil { names(rv) == listOf("Cal Moss") }
        row(rv, "Cal Moss").findViewById<View>(R.id.ivDelete).performClick()
        TestHost.idleUntil { names(rv).isEmpty() }
        assertEquals(emptyList<String>(), names(rv))
    }

    /**
     * A blank code fails locally and the dialog stays open; an unknown code closes the dialog and
     * fails only once the backend replies.
     */
    @Test
    fun addEmployeeRejectsEmptyAndUnknownCodes() {
        TestHost.signedInEmployer(withToken = false)
        val list = listFragment(home())
        list.requireView().findViewById<View>(R.id.tvAddEmployee).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val code = dialog.findViewById<EditText>(R.id.edEmpCode)
        code.setText("   ")
        dialog.findViewById<View>(R.id.tvAdd).performClick()
        // Three spaces count as empty, so the input is trimmed before the check.
        assertEquals("Please enter a name.", code.error?.toString())
        assertTrue(dialog.isShowing)
        code.setText("NO-SUCH-CODE")
        dialog.findViewById<View>(R.id.tvAdd).performClick()
        assertFalse(dialog.isShowing)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Invalid User" }
        assertEquals("Invalid User", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingRightAfterAddingAnUnknownCode() {
        TestHost.signedInEmployer(withToken = false)
        val home = Robolectric.buildActivity(MainEmployerActivity::class.java).setup()
        // Waits for the list before installing SlowNetwork, so that the home screen's own startup
        // requests are not held.
        TestHost.idleUntil { home.get().supportFragmentManager.fragments.any { it is ListFragment && it.view != null } }
        SlowNetwork("users/importEmployee").use { net ->
            listFragment(home.get()).requireView().findViewById<View>(R.id.tvAddEmployee).performClick()
            ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.edEmpCode).setText("NO-SUCH-CODE") }.findViewById<View>(R.id.tvAdd).performClick()
            TestHost.idleUntil { "users/importEmployee" in net.asked }
            // Destroys the activity while the import reply is still held, then lets the reply
            // through.
            home.pause().stop().destroy()
            net.release("users/importEmployee")
            TestHost.idleUntil { "users/importEmployee" in net.answered }
            TestHost.idleUntil(500)
            assertTrue(home.get().isDestroyed)
        }
    }

    @Test
    fun searchBoxFiltersNamesIgnoringCase() {
        val boss = TestHost.signedInEmployer(withToken = false)
        listOf("Ava Stone", "Bo Lang", "Cy Vance").forEach { TestHost.signUpEmployee(it, boss) }
        val a = home()
        val rv = listFragment(a).requireView().findViewById<RecyclerView>(R.id.rcEnameList)
        TestHost.idleUntil { names(rv).size == 3 }
        // On the List tab, ic_back reveals the search box.
        a.findViewById<View>(R.id.ic_back).performClick()
        val search = a.findViewById<SearchView>(R.id.searchView)
        assertEquals(View.VISIBLE, search.visibility)
        // Matching is case-insensitive on substrings: "AN" matches "Bo Lang" and "Cy Vance", but
        // not "Ava Stone".
        search.setQuery("AN", false)
        assertEquals(listOf("Bo Lang", "Cy Vance"), names(rv))
        search.setQuery("zzz", false)
        assertEquals(emptyList<String>(), names(rv))
        // An empty query restores the full list in its original order.
        search.setQuery("", false)
        assertEquals(listOf("Ava Stone", "Bo Lang", "Cy Vance"), names(rv))
        // With search open, close only hides the search box; the session stays signed in.
        a.findViewById<View>(R.id.ic_close).performClick()
        assertEquals(View.GONE, search.visibility)
        assertTrue(CurrentUser.isUserLoggedIn(app))
    }

    @Test
    fun searchFiltersTheListShownAfterRecreation() {
        val boss = TestHost.signedInEmployer(withToken = false)
        listOf("Ava Stone", "Bo Lang").forEach { TestHost.signUpEmployee(it, boss) }
        val home = Robolectric.buildActivity(MainEmployerActivity::class.java).setup()
        TestHost.idleUntil { home.get().supportFragmentManager.fragments.any { it is ListFragment && it.view != null } }
        // recreate builds a new activity, so every view is looked up again from a.
        val a = home.recreate().get()
        // The recreated pager gets its adapter asynchronously, so the fragment lookup must wait
        // for it.
        TestHost.idleUntil { a.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        val rv = listFragment(a).requireView().findViewById<RecyclerView>(R.id.rcEnameList)
        TestHost.idleUntil { names(rv).size == 2 }
        a.findViewById<View>(R.id.ic_back).performClick()
        a.findViewById<SearchView>(R.id.searchView).setQuery("bo", false)
        assertEquals(listOf("Bo Lang"), names(rv))
    }

    @Test
    fun employeeWeekShowsRowsPagesAndNoData() {
        // The employer starts with a token here, because this screen is opened directly rather
        // than through home.
        val boss = TestHost.signedInEmployer(withToken = true)
        val emp = TestHost.signUpEmployee("Cara Holt", boss)["id"].asString
        // Works out as 09:00 to 17:30, which is 8.5 hours, less 0.5 hours of lunch, giving "8.00
        // hrs".
        TestHost.addTimesheet(emp, weekday(Calendar.MONDAY, 0), "09:00 AM", "05:30 PM", true)
        // An overnight shift: 22:00 to 06:00 wraps past midnight to 8 hours, with no lunch taken
        // off.
        TestHost.addTimesheet(emp, weekday(Calendar.WEDNESDAY, 0), "10:00 PM", "06:00 AM", false)
        // Falls in the previous week and has no end time, so its sign-out, lunch and total columns
        // show "---".
        TestHost.addTimesheet(emp, weekday(Calendar.TUESDAY, -1), "07:00 AM", null, false)
        val intent = Intent(app, EmployeeTimesheetActivity::class.java).putExtra("employee_id", emp).putExtra("employee_name", "Cara Holt")
        val a = Robolectric.buildActivity(EmployeeTimesheetActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvShowEmployeeTime)
        val week = a.findViewById<TextView>(R.id.tvShowWeekId)
        val noData = a.findViewById<TextView>(R.id.tvNoData)
        TestHost.idleUntil { rows(rv).size == 2 }
        assertEquals("Cara Holt", a.findViewById<TextView>(R.id.tvactionBarBackTitle).text.toString())
        assertEquals(listOf("Monday", "09:00 AM", "05:30 PM", "Yes", "8.00 hrs"), rows(rv)[0])
        assertEquals(listOf("Wednesday", "10:00 PM", "06:00 AM", "No", "8.00 hrs"), rows(rv)[1])
        val thisWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
        // The label is the Calendar WEEK_OF_YEAR of the week being shown.
        assertEquals("Week $thisWeek", week.text.toString())
        a.findViewById<View>(R.id.ivRight).performClick()
        // The right arrow does nothing on the current week.
        assertEquals("Week $thisWeek", week.text.toString())
        a.findViewById<View>(R.id.ivleft).performClick()
        TestHost.idleUntil { rows(rv).size == 1 }
        assertEquals("Week ${thisWeek - 1}", week.text.toString())
        assertEquals(listOf("Tuesday", "07:00 AM", "---", "---", "---"), rows(rv)[0])
        a.findViewById<View>(R.id.ivleft).performClick()
        // Two weeks back there are no timesheets, so the list is hidden and the no-data text is
        // shown.
        TestHost.idleUntil { noData.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, rv.visibility)
        a.findViewById<View>(R.id.ivRight).performClick()
        TestHost.idleUntil { rv.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, noData.visibility)
        // Moving right from two weeks back returns to the previous week, with its row visible
        // again.
        assertEquals("Week ${thisWeek - 1}", week.text.toString())
    }

    @Test
    fun weekRowsScrolledIntoViewShowOnlyTheirOwnDay() {
        val boss = TestHost.signedInEmployer(withToken = true)
        val emp = TestHost.signUpEmployee("Dov Kerr", boss)["id"].asString
        listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)
            .forEach { TestHost.addTimesheet(emp, weekday(it, 0), "09:00 AM", "05:30 PM", true) }
        TestHost.addTimesheet(emp, weekday(Calendar.SATURDAY, 0), "07:00 AM", null, false)
        val intent = Intent(app, EmployeeTimesheetActivity::class.java).putExtra("employee_id", emp).putExtra("employee_name", "Dov Kerr")
        val rv = Robolectric.buildActivity(EmployeeTimesheetActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.rvShowEmployeeTime)
        TestHost.idleUntil { rv.adapter?.itemCount == 6 }
        (0..5).forEach { TestHost.laidOut(rv, 1000, 100, it) }
        val saturday = rv.findViewHolderForAdapterPosition(5)!!.itemView
        // Saturday's row must show its own dashes and none of the times bound to an earlier day.
        assertEquals(listOf("Saturday", "07:00 AM", "---", "---", "---"),
            listOf(R.id.tvdayweek, R.id.tvtimesignin, R.id.tvtimesignout, R.id.tvtimeLunch, R.id.tvtimeTotal).map { saturday.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun weekThatFailsToLoadKeepsNoRowsOfTheWeekBefore() {
        val boss = TestHost.signedInEmployer(withToken = true)
        val emp = TestHost.signUpEmployee("Eve Marsh", boss)["id"].asString
        TestHost.addTimesheet(emp, weekday(Calendar.MONDAY, 0), "09:00 AM", "05:30 PM", true)
        val intent = Intent(app, EmployeeTimesheetActivity::class.java).putExtra("employee_id", emp).putExtra("employee_name", "Eve Marsh")
        val a = Robolectric.buildActivity(EmployeeTimesheetActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvShowEmployeeTime)
        TestHost.idleUntil { rows(rv).size == 1 }
        // Points the client at a port that has just been freed, so every request fails to connect.
        Settings.BASEURL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/" // the network is gone
        a.findViewById<View>(R.id.ivleft).performClick()
        // The failed load ends in an AlertDialog.
        TestHost.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        // The week label still moves back even though the load failed.
        assertEquals("Week ${Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) - 1}", a.findViewById<TextView>(R.id.tvShowWeekId).text.toString())
        // The rows of the week that loaded before must not stay on screen.
        assertEquals(emptyList<List<String>>(), rows(rv))
    }

    private fun home(): MainEmployerActivity {
        val a = Robolectric.buildActivity(MainEmployerActivity::class.java).setup().get()
        // The list fragment is added asynchronously, so returning before its view exists would
        // break requireView in the tests.
        TestHost.idleUntil { a.supportFragmentManager.fragments.any { it is ListFragment && it.view != null } }
        return a
    }

    /**
     * Throws NoSuchElementException if no ListFragment has been added yet.
     */
    private fun listFragment(a: MainEmployerActivity) = a.supportFragmentManager.fragments.first { it is ListFragment }

    /**
     * A 1000 by 5000 layout is tall enough for every row in these tests to be a child, so the
     * child views stand for the whole list.
     */
    private fun laidOut(rv: RecyclerView) = TestHost.laidOut(rv, 1000, 5000)

    /**
     * Returns the names in on-screen order after a fresh layout, so filter changes show up at
     * once.
     */
    private fun names(rv: RecyclerView) =
        laidOut(rv).let { (0 until rv.childCount).map { i -> rv.getChildAt(i).findViewById<TextView>(R.id.tvEmployeeName).text.toString() } }

    /**
     * Throws if no row has exactly that name.
     */
    private fun row(rv: RecyclerView, name: String) =
        (0 until laidOut(rv).childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvEmployeeName).text == name }

    private fun rows(rv: RecyclerView) = laidOut(rv).let {
        (0 until rv.childCount).map { i ->
            val v = rv.getChildAt(i)
            // The column order is day, sign-in, sign-out, lunch and total, and the tests' expected
            // lists follow it.
            listOf(R.id.tvdayweek, R.id.tvtimesignin, R.id.tvtimesignout, R.id.tvtimeLunch, R.id.tvtimeTotal).map { v.findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Returns the given weekday in the current week, moved by weeks times 7 days, as yyyy-MM-dd;
     * weekday(TUESDAY, -1) is last week's Tuesday.
     */
    private fun weekday(day: Int, weeks: Int): String {
        val c = Calendar.getInstance()
        // Setting DAY_OF_WEEK stays within the current week, whose first day depends on the
        // default locale.
        c.set(Calendar.DAY_OF_WEEK, day)
        c.add(Calendar.DATE, 7 * weeks)
        return SimpleDateFormat("yyyy-MM-dd").format(c.time)
    }
}
