package com.pelnemex.sheet

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norterix.Settings
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the phone's part for the start and the tests: the backend replacement, the app's settings, the main looper. */
object TestHost {
    val backend = BackendServer()
    private val port by lazy { backend.start(0) }

    /** Points the app's own settings at the backend replacement on this machine; call after the Application is created. */
    fun connect() {
        // On a phone Retrofit delivers callbacks on the main thread; it picks that platform from java.vm.name.
        System.setProperty("java.vm.name", "Dalvik")
        Settings.BASEURL = "http://127.0.0.1:$port/"
        API.URLs.userAccessApiUrl = "http://127.0.0.1:$port/userAccessApi.php"
    }

    /** Runs the main looper until [done] holds (replies arrive on other threads and are posted to it). */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Posts [body] as JSON to [path] of the backend replacement, as a test setting data up, and returns the JSON reply. */
    fun post(path: String, body: String): JsonObject {
        val c = URL(Settings.BASEURL + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
    }

    /** The backend's own record of user [id] (changes to it are the backend's). */
    fun storedUser(id: String): JsonObject = synchronized(backend) { backend.users.first { it["id"]?.asString == id } }

    /** Signs [fullName] up as an employee through the backend's users/signup, links the account to [employerId] when one is given, and returns the backend's reply. */
    fun signUpEmployee(
        fullName: String,
        employerId: String?,
        email: String = fullName.replace(' ', '.').lowercase() + System.nanoTime() + "@example.com",
        password: String = "secret12",
        phoneNumber: String? = null,
    ): JsonObject {
        val phonePart = if (phoneNumber == null) "" else ""","phoneNumber":"$phoneNumber""""
        val reply = post("users/signup", """{"fullName":"$fullName","emailAddress":"$email","password":"$password","userType":"Employee"$phonePart}""")
        if (employerId != null) synchronized(backend) { storedUser(reply["id"].asString).addProperty("employerId", employerId) }
        return reply
    }

    /** An employer account of the calling test's own, signed in as LoginActivity stores an Employer (with an access token when [withToken]); returns its id. */
    fun signedInEmployer(withToken: Boolean): String {
        val id = "er" + System.nanoTime()
        val email = "boss.$id@example.com"
        val notes = """[{"day":"2","time":"08:30"}]"""
        val u = JsonParser.parseString(
            """{"id":"$id","userType":"Employer","fullName":"Boss $id","emailAddress":"$email","password":"harbour1","companyName":"Co $id",""" +
                """"phoneNumber":"2025550143","timesheetStartDate":"2024-01-01","timesheetStartWeek":"Monday","isLunchBreakByDefault":true,"notifications":$notes}"""
        ).asJsonObject
        synchronized(backend) { backend.users.add(u) }
        val c = RuntimeEnvironment.getApplication()
        CurrentUser.setUserLoggedIn(c)
        CurrentUser.setName(c, "Boss $id")
        CurrentUser.setEmailId(c, email)
        CurrentUser.setPassword(c, "harbour1")
        CurrentUser.setCompanyName(c, "Co $id")
        CurrentUser.setNotificationData(c, notes)
        CurrentUser.setEmployerId(c, id)
        CurrentUser.setUserType(c, "Employer")
        CurrentUser.setEmployerPhoneNumber(c, "2025550143")
        CurrentUser.setEmployerFullName(c, "Boss $id")
        CurrentUser.setEmployerEmailAddress(c, email)
        CurrentUser.setTimesheetStartDate(c, "2024-01-01")
        CurrentUser.setTimesheetStartWeek(c, "Monday")
        if (withToken) CurrentUser.setAuthToken(c, "Barear " + post("tokens/acquire", """{"emailAddress":"$email","password":"harbour1"}""")["accessToken"].asString)
        return id
    }

    /** Adds employee [id] ([fullName], of [employerId]) to the backend and signs it in with [signInWithToken]. */
    fun addEmployeeSignedIn(id: String, fullName: String, employerId: String) {
        synchronized(backend) {
            backend.users.add(JsonParser.parseString("""{"id":"$id","userType":"Employee","fullName":"$fullName",
            "emailAddress":"$id@example.com","employerId":"$employerId"}""").asJsonObject)
        }
        signInWithToken(id, employerId)
    }

    /** Gives employee [id] of [employerId] an access token in the backend and stores the app's session as signed in with it (user type, ids, token). */
    fun signInWithToken(id: String, employerId: String) {
        synchronized(backend) { backend.tokens["tok$id"] = id }
        val app = RuntimeEnvironment.getApplication()
        CurrentUser.setUserLoggedIn(app); CurrentUser.setUserType(app, "Employee"); CurrentUser.setEmployeeId(app, id)
        CurrentUser.setEmployerId(app, employerId); CurrentUser.setAuthToken(app, "Barear tok$id")
    }

    /** Adds a timesheet of [employeeId] for [date] to the backend: started at [start] at [latlong], ended at [end] unless that is null. */
    fun addTimesheet(employeeId: String, date: String, start: String, end: String?, lunch: Boolean, latlong: String = "-36.8485,174.7633") {
        val endPart = if (end == null) "" else ""","endTimeDetails":{"endTime":"$end","actualTime":"$end"}"""
        val t = JsonParser.parseString(
            """{"timesheetId":"ts${System.nanoTime()}","employeeId":"$employeeId","date":"$date","leaveType":"None","isLunchBreak":$lunch,""" +
                """"startTimeDetails":{"startTime":"$start","actualTime":"$start","location":{"latlong":"$latlong","address":"Site"}}$endPart}"""
        ).asJsonObject
        synchronized(backend) { backend.timesheets.add(t) }
    }

    /** The texts a user sees in [view]'s tree: those of its visible TextViews (buttons and fields included), in layout order. */
    fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList() else when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays [list] out at [width] × [height] px, from adapter position [first] on when one is given, so that the rows that fit are bound; returns [list]. */
    fun laidOut(list: RecyclerView, width: Int, height: Int, first: Int? = null): RecyclerView {
        if (first != null) list.scrollToPosition(first)
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, width, height)
        return list
    }

    /** Runs the main looper until [screen] starts another activity, and returns that activity's intent (null if none started in time). */
    fun waitForStart(screen: Activity): Intent? {
        var next: Intent? = null
        idleUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        return next
    }

    /** Waits (up to [timeoutMs]) for [screen]'s "time picker" dialog to show, sets [hour]:[minute] on it, presses OK and takes the picker away. */
    fun pickTime(screen: FragmentActivity, hour: Int, minute: Int, timeoutMs: Long = 10000) {
        var picker: DialogFragment? = null
        idleUntil(timeoutMs) {
            picker = screen.supportFragmentManager.findFragmentByTag("time picker") as DialogFragment?
            picker?.dialog?.isShowing == true
        }
        (picker!!.dialog as TimePickerDialog).apply { updateTime(hour, minute); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        picker!!.dismiss()
    }
}
