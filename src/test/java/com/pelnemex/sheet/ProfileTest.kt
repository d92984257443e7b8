/*
 * Robolectric tests for the employee profile screen: showing the stored profile, changing the
 * email address, rejecting empty or taken addresses, handling a failed update, and signing out.
 * session puts an employee account in the TestHost backend and writes the same account into
 * CurrentUser, so ProfileActivity opens signed in. Tests change the screen through the confirm
 * helper and then wait for the toast that the update sends back. Every read or change of the
 * backend happens while holding its lock, as the tests check the backend's own JSON objects after
 * the screen has updated them.
 */
package com.pelnemex.sheet

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employee.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.connect()
        // Clears any Loader left over from an earlier test, so that the dialog check in
        // updateNotConfirmedClosesLoaderAndSaysSo sees only this test's loader.
        Loader.instance = null
    }

    /** An employee account in the backend, with a token, stored as the app's signed-in session. */
    private fun session(email: String): JsonObject = synchronized(TestHost.backend) {
        // toUInt keeps the hash from going negative, so the id is "profile" followed by digits
        // only; for a hash of -1 it is "profile4294967295" and the employee code becomes "P295".
        val id = "profile" + email.hashCode().toUInt()
        val user = JsonObject().apply {
            addProperty("id", id); addProperty("userType", "Employee"); addProperty("fullName", "Pat Profile")
            addProperty("emailAddress", email); addProperty("password", "secret1")
            addProperty("companyName", "Profile Co"); addProperty("employeeCode", "P${id.takeLast(3)}")
        }
        // The same JsonObject is kept in the backend and returned, so tests read the saved email
        // straight from it after the screen updates it.
        TestHost.backend.users.add(user)
        // Maps the token to the id; the app sends it with the "Barear " prefix stored on the next
        // lines.
        TestHost.backend.tokens["tok$id"] = id
        CurrentUser.setUserLoggedIn(app); CurrentUser.setUserType(app, "Employee"); CurrentUser.setEmployeeId(app, id)
        CurrentUser.setName(app, "Pat Profile"); CurrentUser.setEmailId(app, email); CurrentUser.setPassword(app, "secret1")
        CurrentUser.setCompanyName(app, "Profile Co"); CurrentUser.setEmpCode(app, user.get("employeeCode").asString)
        CurrentUser.setAuthToken(app, "Barear tok$id")
        user
    }

    private fun open() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    private fun ProfileActivity.confirm(email: String) {
        findViewById<EditText>(R.id.edEmail).setText(email)
        findViewById<android.view.View>(R.id.btnConfirm).performClick()
    }
    private fun waitForToast(text: String) = TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun profileShowsAndSavesNewEmail() {
        val user = session("profile@example.com")
        val screen = open()
        assertEquals("Pat Profile", screen.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Profile Co", screen.findViewById<TextView>(R.id.company).text.toString())
        assertEquals("profile@example.com", screen.findViewById<EditText>(R.id.edEmail).text.toString())
        assertEquals(user.get("employeeCode").asString, screen.findViewById<EditText>(R.id.employeeCode).text.toString())

        screen.confirm("profile.new@example.com")
        waitForToast("Email Update Successfully")
        assertEquals("Email Update Successfully", ShadowToast.getTextOfLatestToast())
        // The update must have reached the backend's copy of the user, not just the stored
        // session.
        synchronized(TestHost.backend) { assertEquals("profile.new@example.com", user.get("emailAddress").asString) }
        assertEquals("profile.new@example.com", CurrentUser.getEmailId(app))
    }

    @Test
    fun emailChecks() {
        val user = session("profile.checks@example.com")
        val screen = open()
        screen.confirm("")
        assertEquals("Email cannot be empty!", ShadowToast.getTextOfLatestToast())

        // Adds a second account that already holds the address, so the screen's check reports it
        // as taken.
        synchronized(TestHost.backend) { TestHost.backend.users.add(JsonObject().apply { addProperty("emailAddress", "taken@example.com") }) }
        screen.confirm("taken@example.com")
        waitForToast("Email Is Already Exists")
        assertEquals("Email Is Already Exists", ShadowToast.getTextOfLatestToast())
        // A rejected address must leave both the backend and the stored session unchanged.
        synchronized(TestHost.backend) { assertEquals("profile.checks@example.com", user.get("emailAddress").asString) }
        assertEquals("profile.checks@example.com", CurrentUser.getEmailId(app))
    }

    @Test
    fun updateNotConfirmedClosesLoaderAndSaysSo() {
        val user = session("profile.gone@example.com")
        // Removing the account from the backend makes the update fail while the stored session
        // stays signed in.
        synchronized(TestHost.backend) { TestHost.backend.users.remove(user) }
        val screen = open()
        screen.confirm("profile.gone.new@example.com")
        waitForToast("Something went wrong. Please try again.")
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        // The loading dialog must be closed after the failure; this also holds when no Loader was
        // ever made.
        assertFalse(Loader.instance?.dialog?.isShowing == true)
        assertEquals("profile.gone@example.com", CurrentUser.getEmailId(app))
    }

    @Test
    fun logoutClearsSession() {
        session("profile.logout@example.com")
        val screen = open()
        screen.findViewById<android.view.View>(R.id.logoutButton).performClick()
        assertEquals("Successfully signed out", ShadowToast.getTextOfLatestToast())
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the login screen's intent, so signing out clears
        // the activities behind it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(screen.isFinishing)
        assertFalse(CurrentUser.isUserLoggedIn(app))
        // Signing out leaves the stored email and token as empty strings.
        assertEquals("", CurrentUser.getEmailId(app))
        assertEquals("", CurrentUser.getAuthToken(app))
    }
}
