// Stand-in for the fleet-tracking server the app talks to, which cannot be had here. It serves the
// app's paths over HTTP on the JDK's com.sun.net.httpserver and computes every reply from
// data.json (see FleetData) and from the request; the only state it adds is what requests store
// (authcodes and sessions issued at login, changed passwords, ratings, instafences).
package trackingserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TrackingServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    data class Rating(val email: String, val rating: Double, val comments: String)

    /** A fence around where [driver] was when it was asked for. */
    data class Instafence(val email: String, val driver: String, val lat: Double, val lng: Double, val radiusMeters: Int)

    private class Reply(val status: Int, val contentType: String, val body: String, val cookie: String? = null)

    private val lock = Any()
    private var data = FleetData.load()
    private val passwords = HashMap<String, String>()
    private val issuedAuthcodes = LinkedHashMap<String, String>()
    private val issuedSessions = LinkedHashMap<String, String>()
    private val storedRatings = ArrayList<Rating>()
    private val storedInstafences = ArrayList<Instafence>()
    private val random = SecureRandom()

    /** "Now" for the drivers' "active" text; tests may fix it (reset() sets it back). */
    @Volatile
    var clock: Clock = Clock.systemUTC()

    val port: Int get() = http.address.port

    /** The accounts of data.json, each with its current password. */
    val accounts: List<Account> get() = synchronized(lock) { data.accounts.map { it.copy(password = passwords.getValue(it.email.lowercase())) } }

    /** Authcode to account email, one per successful login. */
    val authcodes: Map<String, String> get() = synchronized(lock) { LinkedHashMap(issuedAuthcodes) }

    /** JSESSIONID cookie value to account email, one per successful login. */
    val sessions: Map<String, String> get() = synchronized(lock) { LinkedHashMap(issuedSessions) }

    val ratings: List<Rating> get() = synchronized(lock) { storedRatings.toList() }

    val instafences: List<Instafence> get() = synchronized(lock) { storedInstafences.toList() }

    fun passwordOf(email: String): String? = synchronized(lock) { passwords[email.trim().lowercase()] }

    init {
        resetState()
    }

    /** Reloads data.json and forgets everything requests stored; the clock goes back to real time. */
    fun reset() {
        synchronized(lock) {
            data = FleetData.load()
            resetState()
        }
        clock = Clock.systemUTC()
    }

    private fun resetState() {
        passwords.clear()
        data.accounts.forEach { passwords[it.email.lowercase()] = it.password }
        issuedAuthcodes.clear()
        issuedSessions.clear()
        storedRatings.clear()
        storedInstafences.clear()
    }

    fun stop() {
        synchronized(Companion) {
            http.stop(0)
            pool.shutdownNow()
            if (running === this) running = null
        }
    }

    private val routes: Map<String, (String) -> Reply> = mapOf(
        "/login" to ::login,
        "/currentlocation" to ::currentLocation,
        "/trackhistory" to ::trackHistory,
        "/dtcreport" to ::dtcReport,
        "/travellogreport" to ::travelLogReport,
        "/mileagereport" to ::mileageReport,
        "/fuelreport" to ::fuelReport,
        "/addInstafence" to ::addInstafence,
        "/changePassword" to ::changePassword,
        "/SubmitRatings" to ::submitRatings
    )

    private fun handle(exchange: HttpExchange) {
        try {
            val route = routes[exchange.requestURI.path]
            val reply = when {
                route == null -> Reply(404, TEXT, "Not found: ${exchange.requestURI.path}")
                exchange.requestMethod != "POST" -> Reply(405, TEXT, "Only POST is served")
                else -> {
                    val form = parseForm(String(exchange.requestBody.readAllBytes(), Charsets.UTF_8))
                    route(stripPayloadPrefix(form["payload"] ?: ""))
                }
            }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                exchange.sendResponseHeaders(500, -1)
            } catch (ignored: Exception) {
            }
        } finally {
            exchange.close()
        }
    }

    // ---- requests ----

    /** Payload: {"username":…,"password":…}. */
    private fun login(payload: String): Reply {
        val creds = try {
            JSONObject(payload)
        } catch (e: Exception) {
            return jsonReply(mapOf("status" to "false", "message" to "Malformed login request"))
        }
        val email = creds.optString("username").trim().lowercase()
        val password = creds.optString("password")
        synchronized(lock) {
            val account = data.accounts.firstOrNull { it.email.lowercase() == email }
            if (account == null || passwords[email] != password) {
                return jsonReply(mapOf("status" to "false", "message" to "Invalid email or password"))
            }
            val authcode = newToken()
            val session = newToken()
            issuedAuthcodes[authcode] = account.email
            issuedSessions[session] = account.email
            return Reply(200, JSON, json(mapOf(
                "status" to "true",
                "data" to mapOf(
                    "authcode" to authcode,
                    "trackpermission" to account.trackPermission,
                    "reportpermission" to account.reportPermission
                )
            )), cookie = "JSESSIONID=$session; Path=/")
        }
    }

    /** Fields: operation, authcode. */
    private fun currentLocation(payload: String): Reply {
        val account = accountOf(fields(payload)) ?: return jsonReply(mapOf("status" to "false"))
        val now = clock.instant()
        val drivers = account.drivers.map { driver ->
            val p = driver.latest
            mapOf(
                "drivername" to driver.name,
                "lat" to number(p.lat),
                "long" to number(p.lng),
                "active" to activeText(Duration.between(p.dateTime.atZone(data.zone).toInstant(), now)),
                "batterylevel" to number(p.battery),
                "speed" to number(p.speed),
                "direction" to compass(p.heading),
                "event" to p.eventName
            )
        }
        return jsonReply(mapOf("status" to "true", "data" to mapOf("driverdata" to drivers)))
    }

    /** Fields: operation, driver (spaces removed), startdate, enddate, datapoint, authcode. */
    private fun trackHistory(payload: String): Reply {
        val f = fields(payload)
        val account = accountOf(f) ?: return jsonReply(mapOf("status" to "false", "message" to "Invalid authcode"))
        val driver = driverOf(account, f["driver"])
            ?: return jsonReply(mapOf("status" to "false", "message" to "Unknown driver: ${f["driver"].orEmpty()}"))
        val range = rangeOf(f) ?: return jsonReply(mapOf("status" to "false", "message" to "Dates must be MM/dd/yyyy"))
        val keep = datapointFilter(f["datapoint"])
            ?: return jsonReply(mapOf("status" to "false", "message" to "Unknown datapoint: ${f["datapoint"].orEmpty()}"))
        val points = driver.track.filter { it.date in range && keep(it) }
        if (points.isEmpty()) return jsonReply(mapOf("status" to "false"))

        // Each element is the JSON text of one object (the client reads them with getString); the
        // first is a header, the points follow.
        val header = json(mapOf(
            "driver" to driver.name,
            "startdate" to range.start.format(FleetData.DATE),
            "enddate" to range.endInclusive.format(FleetData.DATE),
            "datapoint" to f["datapoint"]!!.trim().uppercase(),
            "points" to points.size
        ))
        val elements = listOf(header) + points.map { p ->
            json(mapOf(
                "date" to p.date.format(FleetData.DATE),
                "time" to p.time.format(FleetData.TIME),
                "lat" to number(p.lat),
                "lng" to number(p.lng),
                "speed" to number(p.speed),
                "directionString" to number(p.heading),
                "battery" to number(p.battery),
                "event" to p.event,
                "fuel" to number(p.fuel),
                "mileage" to number(p.mileage),
                "eventName" to p.eventName
            ))
        }
        return jsonReply(mapOf("status" to "true", "data" to mapOf("trackhistorydata" to json(elements))))
    }

    /** The four reports share fields operation, driver (spaces removed), startdate, enddate, authcode. */
    private fun report(payload: String, title: String, body: (Driver, ClosedRange<LocalDate>, Map<String, String>) -> String): Reply {
        val f = fields(payload)
        val account = accountOf(f) ?: return page(title, "<p>Authentication failed. Please log in again.</p>")
        val driver = driverOf(account, f["driver"])
            ?: return page(title, "<p>Unknown driver: ${html(f["driver"].orEmpty())}</p>")
        val range = rangeOf(f) ?: return page(title, "<p>Dates must be MM/dd/yyyy.</p>")
        val heading = "<p>Driver: ${html(driver.name)}<br>From ${range.start.format(FleetData.DATE)} " +
                "to ${range.endInclusive.format(FleetData.DATE)}</p>\n"
        return page(title, heading + body(driver, range, f))
    }

    private fun dtcReport(payload: String) = report(payload, "DTC Report") { driver, range, _ ->
        table(listOf("Date", "Time", "Code", "Description"), driver.dtc.filter { it.date in range }.map {
            listOf(it.date.format(FleetData.DATE), it.time.format(FleetData.TIME), it.code, it.description)
        })
    }

    /** Also takes datapoint, as the track history does. */
    private fun travelLogReport(payload: String) = report(payload, "Travel Log Report") { driver, range, f ->
        val keep = datapointFilter(f["datapoint"])
        if (keep == null) "<p>Unknown datapoint: ${html(f["datapoint"].orEmpty())}</p>"
        else table(
            listOf("Date", "Time", "Latitude", "Longitude", "Speed (mi/h)", "Direction", "Event", "Battery (%)"),
            driver.track.filter { it.date in range && keep(it) }.map {
                listOf(it.date.format(FleetData.DATE), it.time.format(FleetData.TIME), number(it.lat), number(it.lng),
                    number(it.speed), compass(it.heading), it.eventName, number(it.battery))
            })
    }

    /** Per day: first and last odometer reading and the miles between them. */
    private fun mileageReport(payload: String) = report(payload, "Mileage Report") { driver, range, _ ->
        val days = driver.track.filter { it.date in range }.groupBy { it.date }
        val rows = days.map { (date, points) ->
            listOf(date.format(FleetData.DATE), number(points.first().mileage), number(points.last().mileage),
                number(round1(points.last().mileage - points.first().mileage)))
        }
        val total = days.values.sumOf { it.last().mileage - it.first().mileage }
        table(listOf("Date", "Start odometer (miles)", "End odometer (miles)", "Distance (miles)"), rows) +
                if (rows.isEmpty()) "" else "<p>Total distance: ${number(round1(total))} miles</p>\n"
    }

    /** Every fuel reading with its change from the previous one, and the totals used and added. */
    private fun fuelReport(payload: String) = report(payload, "Fuel Report") { driver, range, _ ->
        val points = driver.track.filter { it.date in range }
        val changes = points.mapIndexed { i, p -> if (i == 0) 0.0 else round1(p.fuel - points[i - 1].fuel) }
        val rows = points.mapIndexed { i, p ->
            listOf(p.date.format(FleetData.DATE), p.time.format(FleetData.TIME), number(p.fuel),
                if (i == 0) "" else number(changes[i]), p.eventName)
        }
        table(listOf("Date", "Time", "Fuel (litres)", "Change (litres)", "Event"), rows) +
                if (rows.isEmpty()) "" else "<p>Fuel used: ${number(round1(-changes.filter { it < 0 }.sum()))} litres; " +
                        "fuel added: ${number(round1(changes.filter { it > 0 }.sum()))} litres</p>\n"
    }

    /** Fields: operation, driver (as shown, with spaces), authcode. Reply: {"message": URL-encoded text}. */
    private fun addInstafence(payload: String): Reply {
        val f = fields(payload)
        fun message(text: String) = jsonReply(mapOf("message" to URLEncoder.encode(text, "UTF-8")))
        val account = accountOf(f) ?: return message("Autenticación fallida. Inicie sesión de nuevo.")
        val driver = driverOf(account, f["driver"]) ?: return message("Conductor desconocido: ${f["driver"].orEmpty()}")
        val p = driver.latest
        val fence = Instafence(account.email, driver.name, p.lat, p.lng, data.instafenceRadiusMeters)
        synchronized(lock) { storedInstafences.add(fence) }
        return message("Instafence añadida para ${driver.name} en ${number(fence.lat)}, ${number(fence.lng)} " +
                "(radio ${fence.radiusMeters} m)")
    }

    /** Fields: operation, authcode, oldpassword, newpassword. */
    private fun changePassword(payload: String): Reply {
        val f = fields(payload)
        synchronized(lock) {
            val account = accountOf(f) ?: return jsonReply(mapOf("status" to "false", "message" to "Invalid authcode"))
            val email = account.email.lowercase()
            val newPassword = f["newpassword"].orEmpty()
            return when {
                passwords[email] != f["oldpassword"] ->
                    jsonReply(mapOf("status" to "false", "message" to "Old password does not match"))
                newPassword.isBlank() ->
                    jsonReply(mapOf("status" to "false", "message" to "New password is empty"))
                else -> {
                    passwords[email] = newPassword
                    jsonReply(mapOf("status" to "true", "message" to "Successfully updated New password"))
                }
            }
        }
    }

    /** Fields: operation, authcode, ratings (e.g. "4.0", 0 to 5), comments. */
    private fun submitRatings(payload: String): Reply {
        val f = fields(payload)
        val account = accountOf(f) ?: return jsonReply(mapOf("status" to "failed", "message" to "Invalid authcode"))
        val rating = f["ratings"]?.trim()?.toDoubleOrNull()
        if (rating == null || rating < 0.0 || rating > 5.0) {
            return jsonReply(mapOf("status" to "failed", "message" to "Rating must be a number from 0 to 5"))
        }
        synchronized(lock) { storedRatings.add(Rating(account.email, rating, f["comments"].orEmpty())) }
        return jsonReply(mapOf("status" to "success", "message" to "Thank you for rating us"))
    }

    // ---- request helpers ----

    private fun accountOf(fields: Map<String, String>): Account? = synchronized(lock) {
        val email = fields["authcode"]?.trim()?.let { issuedAuthcodes[it] } ?: return null
        data.accounts.firstOrNull { it.email == email }
    }

    /** The client sends drivers with their spaces removed (instafence keeps them): compare without spaces. */
    private fun driverOf(account: Account, requested: String?): Driver? {
        val key = requested?.replace(" ", "") ?: return null
        return account.drivers.firstOrNull { it.name.replace(" ", "").equals(key, ignoreCase = true) }
    }

    private fun rangeOf(fields: Map<String, String>): ClosedRange<LocalDate>? = try {
        LocalDate.parse(fields["startdate"]?.trim(), FleetData.DATE)..LocalDate.parse(fields["enddate"]?.trim(), FleetData.DATE)
    } catch (e: Exception) {
        null
    }

    /** ALL, MOVEMENT (speed > 0), STOPSONLY (speed 0), IGNITION (ignition on/off events); null if unknown. */
    private fun datapointFilter(datapoint: String?): ((TrackPoint) -> Boolean)? = when (datapoint?.trim()?.uppercase()) {
        "ALL" -> { _ -> true }
        "MOVEMENT" -> { p -> p.speed > 0 }
        "STOPSONLY" -> { p -> p.speed == 0.0 }
        "IGNITION" -> { p -> p.isIgnition }
        else -> null
    }

    private fun newToken(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val HTML = "text/html; charset=utf-8"

        private var running: TrackingServer? = null

        /** Starts the server on [port] of every interface; while one runs in this JVM, returns it. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 80): TrackingServer = synchronized(this) {
            running?.let { return it }
            val http = HttpServer.create(InetSocketAddress(port), 0)
            val pool = Executors.newCachedThreadPool { task -> Thread(task, "trackingserver").apply { isDaemon = true } }
            val server = TrackingServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            running = server
            server
        }

        // ---- wire formats ----

        /** Form fields of an x-www-form-urlencoded body (also raw WebView bodies, which carry no '&' or '+'). */
        private fun parseForm(body: String): Map<String, String> =
            body.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val eq = pair.indexOf('=')
                val name = if (eq < 0) pair else pair.substring(0, eq)
                val value = if (eq < 0) "" else pair.substring(eq + 1)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        /** Some callers put "payload=" inside the payload field itself (instafence through CustomHttp). */
        private fun stripPayloadPrefix(payload: String): String {
            var p = payload
            while (p.startsWith("payload=")) p = p.removePrefix("payload=")
            return p
        }

        /** "key::value###key::value" (CreatePostString). */
        private fun fields(payload: String): Map<String, String> =
            payload.split("###").mapNotNull { part ->
                val sep = part.indexOf("::")
                if (sep < 0) null else part.substring(0, sep).trim() to part.substring(sep + 2)
            }.toMap()

        /** "N days ago" from one day on, else "N minutes ago": the words the Spanish screen translates. */
        private fun activeText(since: Duration): String {
            val minutes = since.toMinutes().coerceAtLeast(0)
            return if (minutes >= 24 * 60) "${minutes / (24 * 60)} days ago" else "$minutes minutes ago"
        }

        private fun compass(degrees: Double): String {
            val points = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
            return points[(Math.round(((degrees % 360) + 360) % 360 / 45.0) % 8).toInt()]
        }

        private fun round1(value: Double) = Math.round(value * 10) / 10.0

        /** Whole numbers without ".0", others as they are: 28, 19.4401. */
        private fun number(value: Double): String =
            if (value == Math.rint(value) && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()

        private fun jsonReply(body: Map<String, Any?>) = Reply(200, JSON, json(body))

        /** JSON text of maps, lists, strings and numbers; '/' is left unescaped (the client splits dates on it). */
        private fun json(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + json(it.value) }
            is List<*> -> value.joinToString(",", "[", "]") { json(it) }
            is Number, is Boolean -> value.toString()
            else -> quote(value.toString())
        }

        private fun quote(s: String): String {
            val out = StringBuilder("\"")
            for (c in s) {
                when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    c < ' ' -> out.append("\\u%04x".format(c.code))
                    else -> out.append(c)
                }
            }
            return out.append('"').toString()
        }

        private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun page(title: String, content: String) = Reply(200, HTML,
            "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<title>${html(title)}</title></head>\n<body>\n<h2>${html(title)}</h2>\n$content</body></html>\n")

        private fun table(columns: List<String>, rows: List<List<String>>): String {
            if (rows.isEmpty()) return "<p>No records found.</p>\n"
            val head = columns.joinToString("", "<tr>", "</tr>\n") { "<th>${html(it)}</th>" }
            val body = rows.joinToString("") { row -> row.joinToString("", "<tr>", "</tr>\n") { "<td>${html(it)}</td>" } }
            return "<table border=\"1\">\n$head$body</table>\n"
        }
    }
}
