// Stand-in for the fleet-tracking server's records (the real server cannot be had here): the
// accounts, drivers, track points and DTC codes that TrackingServer computes its replies from,
// read from the resource /trackingserver/data.json.
package trackingserver

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** One reading of a driver's tracker. Times are local to [FleetData.zone]. */
data class TrackPoint(
    val date: LocalDate,
    val time: LocalTime,
    val lat: Double,
    val lng: Double,
    /** mi/h; 0 means stopped. */
    val speed: Double,
    /** Degrees clockwise from north. */
    val heading: Double,
    /** Tracker battery, percent. */
    val battery: Double,
    /** Event code, e.g. IGNITION_ON, IGNITION_OFF, MOVING, STOPPED, IDLE. */
    val event: String,
    /** Event as shown to people, e.g. "Ignition On". */
    val eventName: String,
    /** Fuel level, litres. */
    val fuel: Double,
    /** Odometer, miles. */
    val mileage: Double
) {
    val dateTime: LocalDateTime get() = LocalDateTime.of(date, time)
    val isIgnition: Boolean get() = event == "IGNITION_ON" || event == "IGNITION_OFF"
}

data class DtcCode(val date: LocalDate, val time: LocalTime, val code: String, val description: String)

/** [track] is in time order; the driver's current state is its last point. */
data class Driver(val name: String, val track: List<TrackPoint>, val dtc: List<DtcCode>) {
    val latest: TrackPoint get() = track.last()
}

data class Account(
    val email: String,
    val password: String,
    val trackPermission: String,
    val reportPermission: String,
    val drivers: List<Driver>
)

class FleetData(val zone: ZoneId, val instafenceRadiusMeters: Int, val accounts: List<Account>) {

    companion object {
        const val RESOURCE = "/trackingserver/data.json"

        /** MM/dd/yyyy, the date format of the data file and of every request. */
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT)
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")

        fun load(): FleetData {
            val stream = TrackingServer::class.java.getResourceAsStream(RESOURCE)
                ?: throw IllegalStateException("$RESOURCE is not on the classpath")
            val root = JSONObject(stream.use { String(it.readAllBytes(), Charsets.UTF_8) })
            val trackColumns = columns(root.getJSONArray("trackColumns"))
            val dtcColumns = columns(root.getJSONArray("dtcColumns"))

            val accounts = ArrayList<Account>()
            val accountsJson = root.getJSONArray("accounts")
            for (a in 0 until accountsJson.length()) {
                val account = accountsJson.getJSONObject(a)
                val drivers = ArrayList<Driver>()
                val driversJson = account.getJSONArray("drivers")
                for (d in 0 until driversJson.length()) {
                    val driver = driversJson.getJSONObject(d)
                    val track = rows(driver.getJSONArray("track")).map { row ->
                        fun cell(name: String) = row.get(trackColumns.getValue(name))
                        fun number(name: String) = (cell(name) as Number).toDouble()
                        TrackPoint(
                            LocalDate.parse(cell("date") as String, DATE),
                            LocalTime.parse(cell("time") as String, TIME),
                            number("lat"), number("lng"), number("speed"), number("heading"),
                            number("battery"), cell("event") as String, cell("eventName") as String,
                            number("fuel"), number("mileage")
                        )
                    }.sortedBy { it.dateTime }
                    val dtc = rows(driver.getJSONArray("dtc")).map { row ->
                        fun cell(name: String) = row.getString(dtcColumns.getValue(name))
                        DtcCode(LocalDate.parse(cell("date"), DATE), LocalTime.parse(cell("time"), TIME), cell("code"), cell("description"))
                    }.sortedBy { LocalDateTime.of(it.date, it.time) }
                    require(track.isNotEmpty()) { "driver ${driver.getString("name")} has no track points" }
                    drivers.add(Driver(driver.getString("name"), track, dtc))
                }
                accounts.add(Account(
                    account.getString("email"), account.getString("password"),
                    account.getString("trackpermission"), account.getString("reportpermission"), drivers
                ))
            }
            return FleetData(ZoneId.of(root.getString("timezone")), root.getInt("instafenceRadiusMeters"), accounts)
        }

        private fun columns(names: JSONArray): Map<String, Int> =
            (0 until names.length()).associateBy { names.getString(it) }

        private fun rows(array: JSONArray): List<JSONArray> =
            (0 until array.length()).map { array.getJSONArray(it) }
    }
}
