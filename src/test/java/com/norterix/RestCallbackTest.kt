/*
 * Sends requests through RestClient and RestCallback to a local HTTP server and checks what
 * reaches the listener and which dialogs appear. The server takes the status code from the last
 * path segment and records every request, so one server serves every case. Listener calls are
 * collected in successes and errors. An error status first shows a non-cancelable dialog, and the
 * listener gets onError only after OK is pressed. Network failures either show a dialog or, on
 * timeout, go straight to the listener with code 0.
 */
package com.norterix

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.R
import com.pelnemex.sheet.TestHost
import com.pelnemex.sheet.employee.activity.ClientsActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.newModel.LoginModel
import com.sun.net.httpserver.HttpServer
import com.utils.TimeUtils
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.Collections
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RestCallbackTest {
    private lateinit var activity: LoginActivity
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server handler appends from the server's own thread while the test
     * thread reads.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val successes = mutableListOf<Any?>()
    private val errors = mutableListOf<Pair<Throwable, Int>>()

    @Before
    fun setUp() {
        TestHost.connect()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Port 0 lets the system choose a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One context for every path; the last segment is the status, e.g. "/err/404" answers
            // 404.
            createContext("/") { ex ->
                val code = ex.requestURI.path.substringAfterLast('/').toInt()
                // One line per request: method, URI, Authorization header and body, e.g. "GET
                // /ok/201 null " when there is no header and no body.
                requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestBody.readBytes().decodeToString()}"
                // Paths under /html/ get a non-JSON page; all others get JSON whose message
                // carries the code, e.g. "m200".
                val body = (if (ex.requestURI.path.startsWith("/html/")) "<html><body>Bad gateway</body></html>"
                    else """{"message":"m$code","fullName":"Kim Lee"}""").toByteArray()
                // The exact body length is sent before the body is written.
                ex.sendResponseHeaders(code, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /**
     * Stops at once, with no wait for open exchanges.
     */
    @After
    fun tearDown() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    /**
     * Records each success body, and each error with its code, so tests can count and inspect
     * them.
     */
    private fun <T> callback(cls: Class<T>) = RestCallback(activity, cls, object : OnResponseListener<T> {
        override fun onSuccess(body: T) { successes += body }
        override fun onError(throwable: Throwable, errorCode: Int) { errors += throwable to errorCode }
    })

    /**
     * Collects every AlertDialog shown so far, including closed ones, so tests compare counts
     * against an earlier size.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Waits until a dialog beyond the first before has appeared, then returns the newest one.
     */
    private fun awaitDialog(before: Int): AlertDialog {
        TestHost.idleUntil { dialogs().size > before }
        return dialogs().last()
    }

    @Test
    fun successBodyIsParsedIntoTheModelOrPassedAsText() {
        // The JSON reply is mapped onto LoginModel fields, so message becomes "m200".
        RestClient(activity).post(url("ok/200"), hashMapOf("Authorization" to "Barear token5"), """{"a":1}""", callback(LoginModel::class.java))
        TestHost.idleUntil { successes.size == 1 }
        val model = successes[0] as LoginModel
        assertEquals("m200", model.message)
        assertEquals("Kim Lee", model.fullName)
        // Asking for String skips parsing and delivers the raw body text.
        RestClient(activity).get(url("ok/201"), null, callback(String::class.java))
        TestHost.idleUntil { successes.size == 2 }
        assertEquals("""{"message":"m201","fullName":"Kim Lee"}""", successes[1])
        // Headers and the body reach the server as given, and a GET sends an empty body.
        assertEquals(listOf("POST /ok/200 Barear token5 {\"a\":1}", "GET /ok/201 null "), requests.toList())
        assertTrue(errors.isEmpty())
        assertTrue(dialogs().isEmpty())
    }

    @Test
    fun requestAndReplyAreLoggedInTheDaysFileWhenEnabled() {
        // A fresh folder name per run means the day's log file cannot already exist.
        Settings.FOLDER_NAME = "restlog" + System.nanoTime()
        val file = File(activity.externalCacheDir, Settings.FOLDER_NAME + "/log_" + TimeUtils.getDateFormat(System.currentTimeMillis(), "dd_MM_yyyy") + ".txt")
        val login = { n: Int ->
            RestClient(activity).post("users/login", hashMapOf("Content-Type" to "application/json"), """{"emailAddress":"log@example.com","password":"nope12"}""", callback(LoginModel::class.java))
            TestHost.idleUntil { successes.size == n }
        }
        // With logging off the request still succeeds but writes no file; turning it on creates
        // the file on the next request.
        Settings.IS_LOG_FILE_ENABLE = false
        login(1)
        assertFalse(file.exists())
        Settings.IS_LOG_FILE_ENABLE = true
        login(2)
        assertEquals("login_failed", (successes[1] as LoginModel).message)
        val log = file.readText()
        assertTrue(log, log.contains("METHOD=POST"))
        assertTrue(log, log.contains("URL=${Settings.BASEURL}users/login"))
        assertTrue(log, log.contains("Header Data:\n{Content-Type=application/json}"))
        assertTrue(log, log.contains("Request Data:\n{\"emailAddress\":\"log@example.com\",\"password\":\"nope12\"}"))
        // The reply section has to come after the request section in the file.
        assertTrue(log, log.indexOf("Responce  Data:\n") > log.indexOf("Request Data:"))
        assertTrue(log, log.substringAfter("Responce  Data:\n").contains("login_failed"))
    }

    @Test
    fun errorStatusesShowTheirDialogWhoseOkPassesTheErrorOn() {
        // 500 and 503 share one message, and 502 and 409 both get the generic one.
        val expected = mapOf(
            400 to R.string.request_was_unaccepteble, 403 to R.string.missing_permission, 404 to R.string.requestes_not_exist,
            500 to R.string.something_went_wrong_our_end, 503 to R.string.something_went_wrong_our_end,
            502 to R.string.something_went_wrong, 409 to R.string.something_went_wrong,
        )
        for ((code, message) in expected) {
            val before = dialogs().size
            // For each code: the dialog is shown and not cancelable, and the listener is not
            // called until OK is pressed; after that it gets exactly one error carrying that code.
            RestClient(activity).post(url("err/$code"), HashMap(), "{}", callback(LoginModel::class.java))
            val dialog = awaitDialog(before)
            assertEquals("$code", activity.getString(message), dialog.message())
            assertTrue(dialog.isShowing)
            assertFalse(shadowOf(dialog).isCancelable)
            assertTrue(errors.isEmpty())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestHost.idleUntil(0)
            assertFalse(dialog.isShowing)
            assertEquals(code, errors.single().second)
            errors.clear()
        }
        assertTrue(successes.isEmpty())
    }

    @Test
    fun aSuccessBodyThatIsNotJsonShowsTheParsingError() {
        // A 200 whose body is not JSON is reported as a parsing error and then handed to onError
        // with code 200.
        RestClient(activity).get(url("html/200"), null, callback(LoginModel::class.java))
        val dialog = awaitDialog(0)
        assertEquals(activity.getString(R.string.parsing_error), dialog.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idleUntil(0)
        assertEquals(200, errors.single().second)
        assertTrue(successes.isEmpty())
    }

    @Test
    fun unauthorizedReachesTheListenerAndTheSignInScreen() {
        // A stored stale token makes the request ClientsActivity sends on start fail with the
        // invalid-token dialog.
        CurrentUser.setAuthToken(activity, "Barear expired-token")
        CurrentUser.setEmployerId(activity, "employer-5")
        val screen = Robolectric.buildActivity(ClientsActivity::class.java).setup().get()
        val dialog = awaitDialog(0)
        assertEquals(activity.getString(R.string.invalid_access_token), dialog.message())
        // No screen is started until OK is pressed; after it, LoginActivity is started exactly
        // once.
        assertNull(shadowOf(screen).nextStartedActivity)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idleUntil(0)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun networkFailuresShowNoConnectionOrReachTheListener() {
        // The port is closed straight away, so nothing listens and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        RestClient(activity).get("http://127.0.0.1:$closedPort/x", null, callback(String::class.java))
        assertEquals(activity.getString(R.string.no_internrt_connection), awaitDialog(0).message())
        // Names under .invalid never resolve, which gives the try-later message.
        RestClient(activity).get("http://no-such-host.invalid/x", null, callback(String::class.java))
        assertEquals(activity.getString(R.string.no_internrt_connection_try_later), awaitDialog(1).message())
        // This socket listens but never accepts or replies, so the read times out; the wait allows
        // up to 15 seconds.
        ServerSocket(0).use { silent ->
            RestClient(activity).get("http://127.0.0.1:${silent.localPort}/x", null, callback(String::class.java))
            TestHost.idleUntil(15000) { errors.isNotEmpty() }
        }
        // A timeout skips the dialog and reaches the listener with code 0, so only the first two
        // failures added dialogs.
        assertTrue(errors.single().first is SocketTimeoutException)
        assertEquals(0, errors.single().second)
        assertEquals(2, dialogs().size)
        assertTrue(successes.isEmpty())
    }
}
