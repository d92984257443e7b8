/*
 * Tests the account screens against the fake backend. This covers signing in as employee or
 * employer, skipping login when a session is stored, the create-account choices, employee sign-up
 * with its form checks, and password retrieval. Helpers type into fields and click by view id.
 * Results are read from started intents, field errors, the latest toast or alert, CurrentUser's
 * stored values, and the backend's users and password resets.
 */
package com.pelnemex.sheet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.loginSignUp.CreateChoice
import com.pelnemex.sheet.loginSignUp.EmployeeRegistrationActivity
import com.pelnemex.sheet.loginSignUp.PasswordRetrieval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.connect()
        Loader.instance = null
    }

    /**
     * Adds a user straight to the backend under the lock. The id is built from the email's hash
     * read as unsigned, so the same email always gives the same id, and that id is returned.
     */
    private fun addUser(email: String, type: String, password: String = "secret1"): String = synchronized(TestHost.backend) {
        val id = "user" + email.hashCode().toUInt()
        TestHost.backend.users.add(JsonObject().apply {
            addProperty("id", id); addProperty("userType", type); addProperty("fullName", "Test $type")
            addProperty("emailAddress", email); addProperty("password", password); addProperty("companyName", "Test Co")
        })
        id
    }

    /**
     * setup runs the activity through create, start and resume, so its views exist before the
     * helpers use them.
     */
    private fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Returns null when the field has no error set.
     */
    private fun Activity.error(id: Int) = findViewById<TextView>(id).error?.toString()
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    /**
     * Polls until the newest toast shows this text.
     */
    private fun waitForToast(text: String) = TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Opens a fresh login screen on each call and submits the form. Results that depend on the
     * backend must be waited for by the caller.
     */
    private fun signIn(email: String, password: String): LoginActivity = open(LoginActivity::class.java).apply {
        type(R.id.etEmpCreateName, email); type(R.id.etPassword, password); click(R.id.btLogin)
    }

    @Test
    fun employeeSignsInAndHomeOpens() {
        val id = addUser("signin@example.com", "Employee")
        val login = signIn("signin@example.com", "secret1")
        // waitForStart waits for the next started activity, so the home screen opening is checked
        // only after the backend replies.
        assertEquals(HomeActivity::class.java.name, TestHost.waitForStart(login)?.component?.className)
        assertTrue(login.isFinishing)
        assertTrue(CurrentUser.isUserLoggedIn(app))
        assertEquals("Employee", CurrentUser.getUserType(app))
        assertEquals(id, CurrentUser.getEmployeeId(app))
        assertEquals("secret1", CurrentUser.getPassword(app))
    }

    @Test
    fun signInBranches() {
        // Submitting empty fields marks both as Required and starts nothing.
        val empty = signIn("", "")
        assertEquals("Required.", empty.error(R.id.etEmpCreateName))
        assertEquals("Required.", empty.error(R.id.etPassword))
        assertNull(shadowOf(empty).nextStartedActivity)

        addUser("wrongpass@example.com", "Employee")
        val wrong = signIn("wrongpass@example.com", "notit1")
        // A wrong password must show the toast and leave no session stored.
        waitForToast("Invalid login credentials")
        assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast())
        assertFalse(CurrentUser.isUserLoggedIn(app))
        assertNull(shadowOf(wrong).nextStartedActivity)

        val id = addUser("employer@example.com", "Employer")
        val employer = signIn("employer@example.com", "secret1")
        assertEquals(MainEmployerActivity::class.java.name, TestHost.waitForStart(employer)?.component?.className)
        // An employer's id is stored as the employer id, not the employee id.
        assertEquals(id, CurrentUser.getEmployerId(app))
        assertEquals("Employer", CurrentUser.getUserType(app))
    }

    @Test
    fun storedSessionSkipsSignIn() {
        // Only the logged-in flag and user type are set. The login screen forwards as soon as it
        // opens, so the started activity can be read with no wait.
        CurrentUser.setUserLoggedIn(app)
        CurrentUser.setUserType(app, "Employee")
        val employee = open(LoginActivity::class.java)
        assertEquals(HomeActivity::class.java.name, shadowOf(employee).nextStartedActivity.component?.className)
        assertTrue(employee.isFinishing)
        CurrentUser.setUserType(app, "Employer")
        val employer = open(LoginActivity::class.java)
        assertEquals(MainEmployerActivity::class.java.name, shadowOf(employer).nextStartedActivity.component?.className)
    }

    @Test
    fun createChoiceRoutes() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.btRegister)
        assertEquals(CreateChoice::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        val choice = open(CreateChoice::class.java)
        choice.click(R.id.btCompany)
        // The company option shows an alert whose message contains the signup address.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(alert).message.toString().contains("https://app.worklog.example/signup"))
        // With no app able to view the link, confirming shows the invalid-website toast.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idleUntil(200)
        assertEquals("Invalid Website !!", ShadowToast.getTextOfLatestToast())

        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.worklog.example/signup"))
        // Registers a resolver for this exact view intent, so the same confirm now starts it with
        // that data.
        shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        choice.click(R.id.btCompany)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idleUntil(200)
        assertEquals(view.data, shadowOf(choice).nextStartedActivity.data)

        choice.click(R.id.btEmployee)
        assertEquals(EmployeeRegistrationActivity::class.java.name, shadowOf(choice).nextStartedActivity.component?.className)
        val back = open(CreateChoice::class.java)
        // The back image returns to login and finishes the choice screen.
        back.click(R.id.imageView)
        assertEquals(LoginActivity::class.java.name, shadowOf(back).nextStartedActivity.component?.className)
        assertTrue(back.isFinishing)
    }

    private fun fillSignUp(name: String, email: String, password: String, confirm: String) =
        open(EmployeeRegistrationActivity::class.java).apply {
            // The phone field is always filled, so only the other four fields can fail as empty.
            type(R.id.edFullName, name); type(R.id.edEmail, email); type(R.id.edPhoneNumber, "2025550100")
            type(R.id.edPassword, password); type(R.id.edConfirmPassword, confirm); click(R.id.btnSignup)
        }

    @Test
    fun employeeSignsUpAndHomeOpens() {
        // A valid sign-up creates exactly one backend user with this email and opens home. The
        // stored employee id and code must match that user.
        val form = fillSignUp("Tia One", "signup@example.com", "pass_12", "pass_12")
        assertEquals(HomeActivity::class.java.name, TestHost.waitForStart(form)?.component?.className)
        val user = synchronized(TestHost.backend) { TestHost.backend.users.single { it.get("emailAddress").asString == "signup@example.com" } }
        assertEquals("Employee", user.get("userType").asString)
        assertEquals("Tia One", user.get("fullName").asString)
        assertTrue(CurrentUser.isUserLoggedIn(app))
        assertEquals(user.get("id").asString, CurrentUser.getEmployeeId(app))
        assertEquals(user.get("employeeCode").asString, CurrentUser.getEmpCode(app))

        // The same email in upper case is rejected, so the existing-email check ignores case.
        val again = fillSignUp("Tia Two", "SIGNUP@example.com", "pass_12", "pass_12")
        waitForToast("Email Is Already Exists")
        assertEquals("Email Is Already Exists", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun signUpFormChecks() {
        val empty = fillSignUp("", "", "", "")
        for (id in listOf(R.id.edFullName, R.id.edEmail, R.id.edPassword, R.id.edConfirmPassword))
            assertEquals("Required.", empty.error(id))

        val badEmail = app.getString(R.string.enter_valid_email)
        val badPassword = app.getString(R.string.password_validation)
        // An address with no domain and one with an all-digit local part are both rejected with
        // the same message.
        assertEquals(badEmail, fillSignUp("Tia", "form@", "pass_12", "pass_12").error(R.id.edEmail))
        assertEquals(badEmail, fillSignUp("Tia", "12345@example.com", "pass_12", "pass_12").error(R.id.edEmail))
        // A five-character password fails the rule on both fields, while the seven-character
        // pass_12 passes it.
        val short = fillSignUp("Tia", "form@example.com", "abc12", "abc12")
        assertEquals(badPassword, short.error(R.id.edPassword))
        assertEquals(badPassword, short.error(R.id.edConfirmPassword))
        val mismatch = fillSignUp("Tia", "form@example.com", "pass_12", "pass_13")
        // A mismatch marks only the confirm field; the password field keeps no error.
        assertEquals("Your password and confirm pasword doesn't match.", mismatch.error(R.id.edConfirmPassword))
        assertNull(mismatch.error(R.id.edPassword))
        // After a short wait, none of the failed forms may have started an activity or created a
        // user with this email.
        TestHost.idleUntil(300)
        assertNull(shadowOf(mismatch).nextStartedActivity)
        synchronized(TestHost.backend) { assertTrue(TestHost.backend.users.none { it.get("emailAddress").asString == "form@example.com" }) }
    }

    @Test
    fun passwordRetrieval() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.tvPasswordRetrieval)
        assertEquals(PasswordRetrieval::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        val screen = open(PasswordRetrieval::class.java)
        screen.click(R.id.btRetrieve)
        // An empty email is rejected with a toast at once, without a backend call.
        assertEquals("Please fill e-mail", ShadowToast.getTextOfLatestToast())

        screen.type(R.id.etEmail, "nobody@example.com")
        screen.click(R.id.btRetrieve)
        // An unknown email gives a toast and no dialog.
        waitForToast("No account uses this email address")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        addUser("forgot@example.com", "Employee")
        screen.type(R.id.etEmail, "forgot@example.com")
        screen.click(R.id.btRetrieve)
        // A known email shows the reset alert, and the backend records a reset for that address.
        TestHost.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Password reset link was sent to your email address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        synchronized(TestHost.backend) { assertTrue("forgot@example.com" in TestHost.backend.passwordResets) }
    }
}
