/*
 * Robolectric tests for the employer's map tab. Each test seeds employees and timesheets carrying
 * a GPS point through TestHost, then mapTab opens MainEmployerActivity, selects its second tab and
 * gets the GoogleMap from the MapFragment's SupportMapFragment. The tests pick days by tapping the
 * fragment's calendar strip through pickDay, then wait on the map's markers, on toasts or on
 * started activities. Seeded sheets default to yesterday, so the day first shown is empty and a
 * "No Data Available" toast comes before the day with data is chosen.
 */
package com.pelnemex.sheet

import android.location.Location
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.pelnemex.sheet.employer.EmployeeTimesheetActivity
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.fragment.MapFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Used both to build the "lat,long" string stored on each seeded sheet and as the marker
     * position the tests expect, so every marker on the spot must match it exactly.
     */
    private val site = LatLng(-36.8485, 174.7633)

    @Before
    fun setUp() = TestHost.connect()

    @Test
    fun dayMapPlacesMarkersAndOpensTheWeek() {
        val boss = TestHost.signedInEmployer(withToken = false)
        val eli = employee("Eli Grant", boss)
        sheet(eli, "08:00 AM", "04:00 PM")
        val (a, fragment, map) = mapTab()
        // The tab first loads today, and every seeded sheet here is dated yesterday, so the
        // empty-day toast is the signal that the first load has finished.
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "No Data Available" }
        assertEquals("No Data Available", ShadowToast.getTextOfLatestToast())
        assertTrue(map.markers.isEmpty())
        // Position 20 on the strip is yesterday, the date sheet() stores by default.
        pickYesterday(fragment)
        TestHost.idleUntil { map.markers.isNotEmpty() }
        val marker = map.markers.single()
        assertEquals(site, marker.position)
        assertEquals(site, map.cameraTarget)
        // Tapping the marker builds the info window, which shows the employee's name with the
        // start and end times taken from the timesheet.
        map.clickMarker(marker)
        val window = map.infoWindow!!
        assertEquals("Eli Grant", window.findViewById<TextView>(R.id.dayweek).text.toString())
        assertEquals("08:00 AM", window.findViewById<TextView>(R.id.start_time).text.toString())
        assertEquals("04:00 PM", window.findViewById<TextView>(R.id.end_time).text.toString())
        // Tapping the window must start the employee's week screen for that same employee, passed
        // as the "employee_id" and "employee_name" extras.
        map.clickInfoWindow()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(EmployeeTimesheetActivity::class.java.name, opened.component!!.className)
        assertEquals(eli, opened.getStringExtra("employee_id"))
        assertEquals("Eli Grant", opened.getStringExtra("employee_name"))
        // Position 19 is two days back, which has no sheets, so the markers must clear before
        // yesterday is picked again.
        pickDay(fragment, 19)
        TestHost.idleUntil { map.markers.isEmpty() }
        pickYesterday(fragment)
        TestHost.idleUntil { map.markers.isNotEmpty() }
        assertEquals(site, map.markers.single().position) // the point of the earlier load is not taken
    }

    @Test
    fun markersShowWhenTheEmployeesArriveAfterTheTimesheets() {
        val boss = TestHost.signedInEmployer(withToken = false)
        sheet(employee("Ida Lowe", boss), "06:00 AM", null, today())
        // SlowNetwork holds back the answer to the employees request until release, so the
        // timesheets arrive first; use closes it when the block ends.
        SlowNetwork("users/getEmployees").use { net ->
            val map = mapTab().third
            TestHost.idleUntil { "timesheets/get" in net.answered }
            // Waits a further 500 ms to show that no marker appears while the employees are still
            // missing, rather than merely not appearing yet.
            TestHost.idleUntil(500)
            assertTrue(map.markers.isEmpty())
            net.release("users/getEmployees")
            TestHost.idleUntil { map.markers.isNotEmpty() }
            assertEquals(site, map.markers.single().position)
        }
    }

    @Test
    fun timesheetSavedWithoutFixGetsNoMarker() {
        val boss = TestHost.signedInEmployer(withToken = false)
        // This sheet's point is the text "null,null", and the test expects no marker for it, so
        // the only marker left must be Ida Ward's on the site.
        TestHost.addTimesheet(employee("Hal Price", boss), yesterday(), "06:00 AM", null, lunch = false, latlong = "null,null")
        sheet(employee("Ida Ward", boss), "08:00 AM", "04:00 PM")
        val (_, fragment, map) = mapTab()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "No Data Available" }
        pickYesterday(fragment)
        TestHost.idleUntil { map.markers.isNotEmpty() }
        assertEquals(site, map.markers.single().position)
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp") // room for the zoom that parts two points metres apart
    fun timesheetsAtOneSpotAreClusteredThenSpreadApart() {
        val boss = TestHost.signedInEmployer(withToken = false)
        sheet(employee("Fay Moss", boss), "07:00 AM", null)
        sheet(employee("Gus Hale", boss), "07:30 AM", null)
        val (_, fragment, map) = mapTab()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "No Data Available" }
        pickYesterday(fragment)
        TestHost.idleUntil { map.markers.isNotEmpty() }
        // Both sheets share the site, so they must show as a single marker.
        assertEquals(1, map.markers.size)
        // Tapping the cluster zooms in until the two markers separate, one still on the site and
        // the other moved off it.
        map.clickMarker(map.markers.single())
        TestHost.idleUntil { map.markers.size == 2 }
        assertEquals(2, map.markers.size)
        val (p, q) = map.markers.map { it.position }
        assertTrue(site == p || site == q)
        assertNotEquals(p, q)
        // Location.distanceBetween writes the result in metres into the first slot of the array;
        // the spread marker must be at least 10 m and under 200 m from the other.
        val metres = FloatArray(1).also { Location.distanceBetween(p.latitude, p.longitude, q.latitude, q.longitude, it) }[0]
        assertTrue("$metres m", metres >= 10 && metres < 200)
    }

    private fun mapTab(): Triple<MainEmployerActivity, MapFragment, GoogleMap> {
        val a = Robolectric.buildActivity(MainEmployerActivity::class.java).setup().get()
        // Waits until the MapFragment has a view, since the tab and the map inside it are looked
        // up only after that.
        TestHost.idleUntil { a.supportFragmentManager.fragments.any { it is MapFragment && it.view != null } }
        // Tab index 1 is the map tab; selecting it is what the rest of the helper depends on.
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val fragment = a.supportFragmentManager.fragments.first { it is MapFragment } as MapFragment
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback { override fun onMapReady(m: GoogleMap) { map = m } })
        // getMapAsync hands the map over through the callback, so the helper waits for it to be
        // set before returning it.
        TestHost.idleUntil { map != null }
        return Triple(a, fragment, map!!)
    }

    /** Taps the day before today on the calendar strip (which starts 21 days back). */
    private fun pickYesterday(fragment: MapFragment) = pickDay(fragment, 20)

    private fun pickDay(fragment: MapFragment, position: Int) {
        val strip = fragment.requireView().findViewById<RecyclerView>(R.id.calndr_rec)
        // The strip is laid out 4000 by 200 so that the item at the asked position is bound and
        // can be clicked; findViewHolderForAdapterPosition would return null for an item that is
        // not laid out.
        TestHost.laidOut(strip, 4000, 200).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)
    private fun yesterday() = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time)

    /**
     * Signs up an employee under the given employer and returns the id from the backend's JSON
     * reply.
     */
    private fun employee(name: String, employerId: String) = TestHost.signUpEmployee(name, employerId)["id"].asString

    /**
     * The point is stored as "-36.8485,174.7633", built from site, so a marker drawn from it lands
     * exactly on site.
     */
    private fun sheet(employeeId: String, start: String, end: String?, date: String = yesterday()) =
        TestHost.addTimesheet(employeeId, date, start, end, lunch = false, latlong = "${site.latitude},${site.longitude}")
}
