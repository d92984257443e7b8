// Stands for the app's backend server, which can't be had here: a small working replacement that
// keeps its data in memory and answers, on 127.0.0.1 only, the REST paths the app calls under
// com.norterix.Settings.BASEURL (users/, tokens/, clients/, projects/, rosters/, timesheets/) and
// the legacy POST userAccessApi.php (tag forgotPassword) under API.URLs. What the app can't create
// (the employer's account, its clients, their projects and the rosters) comes from seed.json beside
// this file; everything else is made through the app. Every path except users/exists, users/signup,
// users/login, tokens/acquire and userAccessApi.php needs the header "Authorization: Barear <token>"
// (the app's spelling) with a token from tokens/acquire, and answers HTTP 401 without it.
// Rosters name their employees by email address (ids are made at sign-up); a roster without
// weekStartDate repeats every week. users/getEmployees sends the employer's phone as a number.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

class BackendServer {
    // The data held; public so that tests can read it.
    val users = mutableListOf<JsonObject>()
    val clients = mutableListOf<JsonObject>()
    val projects = mutableListOf<JsonObject>()
    val rosters = mutableListOf<JsonObject>()
    val timesheets = mutableListOf<JsonObject>()
    val tokens = mutableMapOf<String, String>() // access token -> user id
    val passwordResets = mutableListOf<String>() // emails that asked for a reset link

    private var server: HttpServer? = null
    val port: Int get() = server?.address?.port ?: -1

    /** Loads the seed afresh and listens on 127.0.0.1:[port] (0 picks a free one); returns the bound port. */
    fun start(port: Int = 0): Int {
        loadSeed()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun loadSeed() {
        val text = javaClass.getResource("/seed.json")?.readText()
            ?: listOf("stubs/backend/seed.json", "seed.json").map(::File).first { it.isFile }.readText()
        val seed = JsonParser.parseString(text).asJsonObject
        for ((key, list) in listOf("users" to users, "clients" to clients, "projects" to projects, "rosters" to rosters)) {
            list.clear()
            seed.getAsJsonArray(key)?.forEach { list.add(it.asJsonObject) }
        }
        timesheets.clear(); tokens.clear(); passwordResets.clear()
    }

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            val bad = e is IllegalStateException || e is JsonParseException
            if (!bad) e.printStackTrace()
            (if (bad) 400 else 500) to msg((if (bad) "bad_request: " else "server_error: ") + e.message)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JsonElement> {
        val segments = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val body = fields(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (segments.lastOrNull() == "userAccessApi.php") return 200 to userAccess(body)
        // Paths are matched by their last two segments, so any prefix in BASEURL works.
        when (val path = segments.takeLast(2).joinToString("/")) {
            "users/exists" -> return 200 to exists(fields(ex.requestURI.rawQuery ?: ""))
            "users/signup" -> return 200 to signup(body)
            "users/login" -> return 200 to login(body)
            "tokens/acquire" -> return 200 to acquire(body)
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Barear ") }?.removePrefix("Barear ")
                if (token == null || token !in tokens) return 401 to msg("Forbidden. Access Token is invalid.")
                val reply = when (path) {
                    "users/getUserDetails" -> userDetails(body)
                    "users/updatePushToken" -> updatePushToken(body)
                    "users/getEmployees" -> JsonObject().apply { add("employees", array(employeesOf(body.str("employerId")).map { profile(it, true) })) }
                    "users/importEmployee" -> importEmployee(body)
                    "users/removeEmployee" -> removeEmployee(body)
                    "users/updateAccountInformation" -> updateAccount(body)
                    "clients/get" -> JsonObject().apply { add("clients", array(clients.filter { it.str("employerId") == body.str("employerId") })) }
                    "projects/get" -> JsonObject().apply { add("projects", array(projects.filter { it.str("clientId") == body.str("clientId") })) }
                    "rosters/getRosters" -> getRosters(body)
                    "timesheets/create" -> createTimesheet(body)
                    "timesheets/update" -> updateTimesheet(body)
                    "timesheets/get" -> getTimesheets(body)
                    "timesheets/delete" -> if (timesheets.removeIf { it.str("timesheetId") == body.str("timesheetId") }) msg("timesheet_deleted") else msg("timesheet_not_found")
                    else -> return 404 to msg("not_found")
                }
                return 200 to reply
            }
        }
    }

    // ---- users and tokens ----

    private fun exists(query: JsonObject) = if (userByEmail(query.str("emailAddress")) != null) msg("user_exists") else msg("user_not_exists")

    private fun signup(b: JsonObject): JsonObject {
        val email = b.str("emailAddress")
        if (email.isNullOrEmpty() || userByEmail(email) != null) return msg("user_exists")
        val user = JsonObject()
        for (k in listOf("fullName", "emailAddress", "companyName", "password", "userType", "phoneNumber")) b.get(k)?.let { user.add(k, it) }
        user.addProperty("id", newId())
        user.addProperty("employeeCode", newEmployeeCode())
        users.add(user)
        return profile(user).apply { addProperty("message", "user_created") }
    }

    private fun login(b: JsonObject): JsonObject {
        val user = userByEmail(b.str("emailAddress"))
        return if (user == null || user.str("password") != b.str("password")) msg("login_failed") else profile(user)
    }

    /** The employer's screen sends no id (it keeps none), so the id is checked only when sent. */
    private fun acquire(b: JsonObject): JsonObject {
        val user = userByEmail(b.str("emailAddress"))
        val id = b.str("userId")
        if (user == null || user.str("password") != b.str("password") || (!id.isNullOrEmpty() && id != user.str("id"))) return msg("user_is_invalid")
        val token = newId() + newId()
        tokens[token] = user.str("id")!!
        return msg("user_is_valid").apply { addProperty("accessToken", token) }
    }

    private fun userDetails(b: JsonObject): JsonObject {
        val user = userById(b.str("userId")) ?: return msg("invalid_user")
        return JsonObject().apply { add("user", profile(user)) }
    }

    private fun updatePushToken(b: JsonObject): JsonObject {
        val user = userById(b.str("userId")) ?: return msg("invalid_user")
        b.get("pushToken")?.let { user.add("pushToken", it) }
        b.get("platform")?.let { user.add("platform", it) }
        return msg("push_token_updated")
    }

    private fun importEmployee(b: JsonObject): JsonObject {
        val code = b.str("employeeCode")?.trim()
        val employee = users.find { isEmployee(it) && it.str("employeeCode").equals(code, true) }
        val employer = userById(b.str("employerId"))
        if (employee == null || employer == null || isEmployee(employer)) return msg("invalid_user")
        employee.addProperty("employerId", employer.str("id"))
        return msg("employee_imported")
    }

    private fun removeEmployee(b: JsonObject): JsonObject {
        val employee = employeesOf(b.str("employerId")).find { it.str("id") == b.str("employeeId") } ?: return msg("invalid_user")
        employee.remove("employerId")
        return msg("employee_removed")
    }

    private fun updateAccount(b: JsonObject): JsonObject {
        val user = userById(b.str("id")) ?: return msg("invalid_user")
        for (k in listOf("emailAddress", "fullName", "companyName")) b.get(k)?.let { user.add(k, it) }
        return msg("user_account_information_updated")
    }

    /**
     * The account as LoginModel reads it. An employee linked to an employer gets employerDetails:
     * as EmployerDetailsModel (string phone and start date) or, with [startDateObject], as
     * EmployerDetailsStartDateObjectModel (numeric phone, start date as {_seconds, _nanoseconds}).
     */
    private fun profile(user: JsonObject, startDateObject: Boolean = false): JsonObject {
        val p = JsonObject()
        for (k in listOf("id", "userType", "fullName", "emailAddress", "companyName", "phoneNumber", "employeeCode")) user.get(k)?.let { p.add(k, it) }
        if (!isEmployee(user)) {
            for (k in listOf("timesheetStartDate", "timesheetStartWeek", "isLunchBreakByDefault", "notifications")) user.get(k)?.let { p.add(k, it) }
            return p
        }
        val employer = userById(user.str("employerId")) ?: return p
        val d = JsonObject()
        d.addProperty("employerId", employer.str("id"))
        d.addProperty("employerFullName", employer.str("fullName"))
        d.addProperty("employerEmailAddress", employer.str("emailAddress"))
        for (k in listOf("companyName", "timesheetStartWeek", "isLunchBreakByDefault")) employer.get(k)?.let { d.add(k, it) }
        d.add("notifications", employer.get("notifications") ?: JsonArray())
        val phone = employer.str("phoneNumber")
        val start = employer.str("timesheetStartDate")
        if (startDateObject) {
            d.addProperty("phoneNumber", phone?.filter(Char::isDigit)?.toLongOrNull())
            if (start != null) d.add("timesheetStartDate", JsonObject().apply {
                addProperty("_seconds", LocalDate.parse(start).atStartOfDay().toEpochSecond(ZoneOffset.UTC))
                addProperty("_nanoseconds", 0)
            })
        } else {
            d.addProperty("phoneNumber", phone)
            d.addProperty("timesheetStartDate", start)
        }
        p.add("employerDetails", d)
        return p
    }

    // ---- rosters and timesheets ----

    private fun getRosters(b: JsonObject): JsonObject {
        val employees = employeesOf(b.str("employerId"))
        fun idOf(email: JsonElement) = employees.find { it.str("emailAddress").equals(email.asString, true) }?.str("id")
        val out = JsonArray()
        for (r in rosters.filter { it.str("employerId") == b.str("employerId") && (it.str("weekStartDate")?.let { week -> inRange(week, b) } ?: true) }) {
            val o = JsonObject()
            for (k in listOf("id", "roleName", "roleColor", "roleId", "roleDescription", "schedules")) r.get(k)?.let { o.add(k, it) }
            val single = r.get("employeeEmailAddress")
            if (single != null) {
                o.addProperty("employeeId", idOf(single) ?: continue)
            } else {
                val ids = r.getAsJsonArray("employeeEmailAddresses")?.mapNotNull { idOf(it) }.orEmpty()
                if (ids.isEmpty()) continue
                o.add("employees", JsonArray().apply { ids.forEach { add(it) } })
            }
            out.add(o)
        }
        return JsonObject().apply { add("rosters", out) }
    }

    private fun createTimesheet(b: JsonObject): JsonObject {
        val t = b.deepCopy()
        t.addProperty("timesheetId", newId())
        val now = System.currentTimeMillis()
        t.add("dateCreated", JsonObject().apply { addProperty("_seconds", now / 1000); addProperty("_nanoseconds", now % 1000 * 1_000_000) })
        timesheets.add(t)
        return t.deepCopy().apply { addProperty("message", "timesheet_created") }
    }

    /** Changes the fields sent; the reply is the timesheet itself and, under "timesheet", a copy. */
    private fun updateTimesheet(b: JsonObject): JsonObject {
        val t = timesheets.find { it.str("timesheetId") == b.str("timesheetId") } ?: return msg("timesheet_not_found")
        for ((k, v) in b.entrySet()) t.add(k, v)
        return t.deepCopy().apply { add("timesheet", t.deepCopy()); addProperty("message", "timesheet_updated") }
    }

    /** By employeeId, or else by the employer's employees; by projectId when sent; dates inclusive. */
    private fun getTimesheets(b: JsonObject): JsonObject {
        val employeeId = b.str("employeeId")
        val ids = if (!employeeId.isNullOrEmpty()) setOf(employeeId) else employeesOf(b.str("employerId")).map { it.str("id") }.toSet()
        val projectId = b.str("projectId")
        val found = timesheets.filter {
            it.str("employeeId") in ids && (projectId == null || it.str("projectId") == projectId) && inRange(it.str("date"), b)
        }.sortedBy { it.str("date") }
        return JsonObject().apply { add("timesheets", array(found)) }
    }

    // ---- legacy endpoint ----

    private fun userAccess(b: JsonObject): JsonObject {
        val reply = JsonObject()
        val email = b.str("email")
        if (b.str("tag") != "forgotPassword") {
            reply.addProperty("status", 0); reply.addProperty("message", "Unknown request")
        } else if (userByEmail(email) == null) {
            reply.addProperty("status", 0); reply.addProperty("message", "No account uses this email address")
        } else {
            passwordResets.add(email!!)
            reply.addProperty("status", 1); reply.addProperty("message", "Password reset link was sent to $email")
        }
        return reply
    }

    // ---- helpers ----

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun msg(message: String) = JsonObject().apply { addProperty("message", message) }
    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it.deepCopy()) } }
    private fun isEmployee(user: JsonObject) = user.str("userType").equals("Employee", true)
    private fun userById(id: String?) = users.find { id != null && it.str("id") == id }
    private fun userByEmail(email: String?) = users.find { email != null && it.str("emailAddress").equals(email.trim(), true) }
    private fun employeesOf(employerId: String?) = users.filter { employerId != null && isEmployee(it) && it.str("employerId") == employerId }
    private fun inRange(date: String?, b: JsonObject) =
        date != null && (b.str("startDate")?.let { date >= it } ?: true) && (b.str("endDate")?.let { date <= it } ?: true)
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)

    private fun newEmployeeCode(): String {
        var code: String
        do {
            code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        } while (users.any { it.str("employeeCode") == code })
        return code
    }

    /** A JSON object body, or form/query fields (a=1&b=2) as string properties. */
    private fun fields(text: String): JsonObject {
        if (text.trimStart().startsWith("{")) return JsonParser.parseString(text).asJsonObject
        val o = JsonObject()
        for (pair in text.split('&').filter { '=' in it }) {
            val (k, v) = pair.split('=', limit = 2)
            o.addProperty(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
        }
        return o
    }
}

fun main(args: Array<String>) {
    val port = BackendServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend listening on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
