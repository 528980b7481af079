// Stand-in for the public OSRM router, which cannot be reached here: an HTTP server on 127.0.0.1
// that answers /route/v1/{profile}/{lng,lat;lng,lat} with a route computed from the two points
// (along the start's latitude to the destination's longitude, then along that meridian), in the
// JSON shape OSRM gives. Point RouteService.baseUrl at baseUrl to use it.
package stubs.osrm

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OsrmStandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/route/v1/") { exchange ->
            val parts = exchange.requestURI.path.removePrefix("/route/v1/").split("/")
            val points = parts.getOrNull(1)?.split(";")?.map { p -> p.split(",").map { it.toDouble() } }
            val body = if (points == null || points.size != 2 || points.any { it.size != 2 }) {
                """{"code":"InvalidQuery","message":"two points are needed"}"""
            } else {
                route(parts[0], points[0][0], points[0][1], points[1][0], points[1][1])
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (points == null) 400 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(profile: String, lng1: Double, lat1: Double, lng2: Double, lat2: Double): String {
        val speed = when (profile) { "foot" -> 1.4; "bike" -> 5.0; else -> 13.9 }
        val first = meters(lat1, lng1, lat1, lng2)
        val second = meters(lat1, lng2, lat2, lng2)
        // Heading east or west, then north or south: the turn is left or right by their signs.
        val east = lng2 >= lng1
        val north = lat2 >= lat1
        val modifier = if (east == north) "left" else "right"
        fun step(name: String, dist: Double, type: String, mod: String) =
            """{"name":"$name","distance":$dist,"duration":${dist / speed},"maneuver":{"type":"$type","modifier":"$mod"}}"""
        val total = first + second
        return """{"code":"Ok","routes":[{"distance":$total,"duration":${total / speed},""" +
            """"geometry":{"type":"LineString","coordinates":[[$lng1,$lat1],[$lng2,$lat1],[$lng2,$lat2]]},""" +
            """"legs":[{"steps":[${step("Parallel Road", first, "depart", if (east) "right" else "left")},""" +
            """${step("Meridian Road", second, "turn", modifier)},${step("", 0.0, "arrive", "straight")}]}]}]}"""
    }

    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6371000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
