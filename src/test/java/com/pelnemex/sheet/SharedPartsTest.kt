/*
 * Tests two paths reached from several screens. One is employee sign-in and sign-off on the home
 * screen when a location fix cannot be turned into an address. The other is the employer's
 * employee list when the employer's phone number has a country code. A Robolectric shadow makes
 * every reverse geocode throw IOException, and setUp enables the GPS and network providers before
 * each test.
 */
package com.pelnemex.sheet

import android.Manifest
import android.app.TimePickerDialog
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.fragment.ListFragment
import java.io.IOException
import org.junit.Assert.assertEquals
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

/** The phone's geocoder with no network: every lookup fails. */
@Implements(Geocoder::class)
class OfflineGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = throw IOException("Service not Available")
}

/** The shared parts as the jobs reach them: GetCurrentLocation's fix, and the employer's details in users/getEmployees. */
@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() {
        TestHost.connect()
        Loader.instance = null
        // Both providers are enabled so the screen can get a fix from either.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng }

    private fun text(a: HomeActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun aFixWithoutAnAddressOpensTheTimePickerAtTheChosenTime() {
        // Granting these up front means no runtime permission prompt stands between the button
        // clicks and the time picker.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-36.85, 174.76))
        val email = "offline.${System.nanoTime()}@example.com"
        val id = TestHost.signUpEmployee("Offline Employee", "er7f3a91c2d4", email = email, password = "secret1")["id"].asString
        // Saves a signed-in employee session that holds the credentials and ids just registered,
        // before the home screen is built.
        CurrentUser.setUserLoggedIn(app); CurrentUser.setEmailId(app, email); CurrentUser.setPassword(app, "secret1")
        CurrentUser.setEmployeeId(app, id); CurrentUser.setEmployerId(app, "er7f3a91c2d4"); CurrentUser.setUserType(app, "Employee")
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits until the screen has stored an auth token with this prefix, then lets queued work
        // run for 500 ms before the first click.
        TestHost.idleUntil { CurrentUser.getAuthToken(app)!!.startsWith("Barear ") }
        TestHost.idleUntil(500)
        // The stored fix
        a.findViewById<View>(R.id.btSignIn).performClick()
        // Sign-in uses the stored last-known fix. Even though the address lookup fails, the picker
        // must open, and the chosen 9:00 must show as 09:00 AM.
        TestHost.pickTime(a, 9, 0, timeoutMs = 3000)
        TestHost.idleUntil(0)
        assertEquals("09:00 AM", text(a, R.id.tvTimeSignedIn))
        // A fresh fix, when none is stored
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        a.findViewById<View>(R.id.btSignOff).performClick()
        TestHost.idleUntil(0)
        shadowOf(lm).simulateLocation(fix(-36.86, 174.77))
        TestHost.pickTime(a, 17, 30, timeoutMs = 3000)
        TestHost.idleUntil(0)
        assertEquals("05:30 PM", text(a, R.id.tvTimeSignedOff))
        // The picker opens again at the chosen afternoon time
        a.findViewById<View>(R.id.btSignOff).performClick()
        TestHost.idleUntil(0)
        shadowOf(lm).simulateLocation(fix(-36.86, 174.77))
        var picker: TimePickerDialog? = null
        // Polls up to 3 s for the fragment tagged time picker to show its dialog. Hour 17 shows
        // that it reopens at the time chosen before.
        TestHost.idleUntil(3000) { picker = (a.supportFragmentManager.findFragmentByTag("time picker") as DialogFragment?)?.dialog as TimePickerDialog?; picker?.isShowing == true }
        assertEquals(17, shadowOf(picker).hourOfDay)
    }

    @Test
    fun employeesAreListedWhenTheEmployersPhoneHasACountryCode() {
        val boss = TestHost.signedInEmployer(withToken = false)
        // Gives the employer a phone number with a country prefix and spaces; the employee list
        // must still load.
        synchronized(TestHost.backend) { TestHost.storedUser(boss).addProperty("phoneNumber", "+64 21 555 0143") }
        TestHost.signUpEmployee("Dee Park", boss)
        val a = Robolectric.buildActivity(MainEmployerActivity::class.java).setup().get()
        TestHost.idleUntil { a.supportFragmentManager.fragments.any { it is ListFragment && it.view != null } }
        val rv = a.supportFragmentManager.fragments.first { it is ListFragment }.requireView().findViewById<RecyclerView>(R.id.rcEnameList)
        // Lays the list out again on each call and reads every row's name, so polling sees rows
        // bound after the data arrives.
        val names = { TestHost.laidOut(rv, 1000, 5000).let { (0 until rv.childCount).map { i -> rv.getChildAt(i).findViewById<TextView>(R.id.tvEmployeeName).text.toString() } } }
        TestHost.idleUntil { names() == listOf("Dee Park") }
        assertEquals(listOf("Dee Park"), names())
    }
}
