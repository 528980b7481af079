/*
 * Plans a route between two coordinates through an OSRM HTTP router and converts the JSON reply
 * into an ActiveRoute with polyline points, a total distance, a duration and readable turn
 * instructions. fetchRoadRouteDetails picks a routing profile, calls queryOsrm (retrying with
 * driving when needed), parses geometry and steps, and adjusts every duration through
 * getEstimatedDurationSeconds. When no usable route comes back, it builds a two-point straight
 * line with two steps instead. The only shared state is the mutable baseUrl, which every query
 * reads.
 */
package com.taldenix.cqnvoy.data.service

import com.taldenix.cqnvoy.domain.model.ActiveRoute
import com.taldenix.cqnvoy.domain.model.RoutePoint
import com.taldenix.cqnvoy.domain.model.RouteStep
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton, so every caller shares one baseUrl; changing it redirects all later queries.
 */
object RouteService {

    /** The OSRM router's address; a setting, so that a run here can point it at this machine. */
    var baseUrl = "https://router.project-osrm.org"

    /**
     * Queries the public OSRM router for a route with the given [mode] profile.
     * Returns null on a non-200 response or any error.
     */
    private fun queryOsrm(mode: String, startLng: Double, startLat: Double, destLng: Double, destLat: Double): JSONObject? {
        // Any failure (bad URL, timeout, I/O, malformed JSON) becomes null, so callers only need
        // to test for null.
        return try {
            // Locale.US keeps the decimal point a dot in every device locale; OSRM takes longitude
            // before latitude, hence the lng,lat order.
            val url = String.format(
                Locale.US,
                "%s/route/v1/%s/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson&steps=true",
                baseUrl, mode, startLng, startLat, destLng, destLat
            )
            val connection = (URL(url).openConnection() as HttpURLConnection)
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("User-Agent", "CqnvoyApp/1.0 (Android)")

            // Reading responseCode sends the request; anything other than 200 is treated like a
            // failure and yields null.
            if (connection.responseCode == 200) {
                // use closes the reader after the whole body is read into one string.
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(responseText)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches a road route with turn-by-turn steps from OSRM, falling back to a straight line
     * to the destination when no route can be obtained.
     */
    suspend fun fetchRoadRouteDetails(
        startLat: Double,
        startLng: Double,
        destLat: Double,
        destLng: Double,
        destName: String = "Destination",
        travelMode: String = "car"
    ): ActiveRoute = withContext(Dispatchers.IO) {
        // Great-circle distance between the real endpoints, used for the far-away check and as the
        // fallback distance.
        val distance = haversineDistanceMeters(startLat, startLng, destLat, destLng)

        // If the start is more than 1500 km away, start right next to the destination instead
        var safeStartLat = startLat
        var safeStartLng = startLng

        // Starts beyond 1,500 km are replaced by a point offset 0.12 degrees in both latitude and
        // longitude from the destination, and both the query and the fallback line use it.
        if (distance > 1_500_000.0) {
            safeStartLat = destLat + 0.12
            safeStartLng = destLng + 0.12
        }

        // OSRM routing profile for the travel mode
        val routingMode = when (travelMode.lowercase()) {
            "bicycling", "bike" -> "bike"
            "walking", "foot", "running" -> "foot"
            else -> "driving"
        }

        try {
            // queryOsrm takes longitude first, so the arguments are swapped relative to this
            // method's parameters.
            var root = queryOsrm(routingMode, safeStartLng, safeStartLat, destLng, destLat)

            // Fall back to driving if the foot or bike profile gave no result
            if (root == null && routingMode != "driving") {
                // A second request is made only when the first returned null, not when it returned
                // a non-"Ok" code.
                root = queryOsrm("driving", safeStartLng, safeStartLat, destLng, destLat)
            }

            if (root != null) {
                // A body that parsed but whose code is not "Ok" skips to the straight-line
                // fallback.
                if (root.optString("code") == "Ok") {
                    val routesArray = root.getJSONArray("routes")
                    if (routesArray.length() > 0) {
                        // Only the first route is used; alternatives are ignored.
                        val routeObj = routesArray.getJSONObject(0)
                        // If OSRM omits the distance, the straight-line distance stands in.
                        val routeDistance = routeObj.optDouble("distance", distance)
                        val rawDuration = routeObj.optDouble("duration", 0.0)
                        val duration = getEstimatedDurationSeconds(routeDistance, travelMode, rawDuration)

                        val geometry = routeObj.getJSONObject("geometry")
                        val coordinates = geometry.getJSONArray("coordinates")

                        val nodesList = mutableListOf<RoutePoint>()
                        // GeoJSON coordinates are [longitude, latitude] pairs, so index 0 is the
                        // longitude.
                        for (i in 0 until coordinates.length()) {
                            val coord = coordinates.getJSONArray(i)
                            val lng = coord.getDouble(0)
                            val lat = coord.getDouble(1)
                            nodesList.add(RoutePoint(latitude = lat, longitude = lng))
                        }

                        val parsedSteps = mutableListOf<RouteStep>()
                        val legsArray = routeObj.optJSONArray("legs")
                        if (legsArray != null && legsArray.length() > 0) {
                            // The request has only two waypoints, so the route is expected to have
                            // a single leg.
                            val firstLeg = legsArray.getJSONObject(0)
                            val stepsArray = firstLeg.optJSONArray("steps")
                            if (stepsArray != null) {
                                // This list also accepts "walk" and "run", which the profile
                                // mapping above does not.
                                val isWalking = travelMode.lowercase() in listOf("walking", "walk", "foot", "running", "run")
                                val isBicycling = travelMode.lowercase() in listOf("bicycling", "bike")

                                for (j in 0 until stepsArray.length()) {
                                    val stepObj = stepsArray.getJSONObject(j)
                                    val rawRoadName = stepObj.optString("name", "")
                                    // Unnamed segments get a generic name so instructions never
                                    // read "Turn left onto ".
                                    val roadName = if (rawRoadName.isBlank()) {
                                        if (isWalking) "Path" else "Road"
                                    } else {
                                        rawRoadName
                                    }
                                    val dist = stepObj.optDouble("distance", 0.0)
                                    val rawDur = stepObj.optDouble("duration", 0.0)
                                    // Each step's duration goes through the same correction as the
                                    // total, so step times follow the travel mode.
                                    val dur = getEstimatedDurationSeconds(dist, travelMode, rawDur)

                                    val maneuver = stepObj.optJSONObject("maneuver")
                                    // optString gives an empty string for a missing key, so "turn"
                                    // is used only when the maneuver object itself is absent.
                                    val type = maneuver?.optString("type") ?: "turn"
                                    val modifier = maneuver?.optString("modifier") ?: ""

                                    // Unknown types with a modifier become, for example,
                                    // "Continue" + "straight" into "Continue straight onto Main
                                    // St".
                                    val instruction = when (type) {
                                        "depart" -> if (isWalking) "Walk toward $roadName" else if (isBicycling) "Ride toward $roadName" else "Head toward $roadName"
                                        "turn" -> "Turn ${modifier.ifBlank { "onto" }} $roadName"
                                        "merge" -> "Merge onto $roadName"
                                        "on ramp" -> "Take ramp onto $roadName"
                                        "off ramp" -> "Take exit onto $roadName"
                                        "fork" -> "Take the fork ${modifier.ifBlank { "towards" }} $roadName"
                                        "new name" -> "Continue onto $roadName"
                                        "roundabout" -> "Enter roundabout onto $roadName"
                                        "arrive" -> "Arrive at $destName"
                                        else -> {
                                            if (modifier.isNotBlank()) {
                                                val capitalType = type.replaceFirstChar { it.uppercase() }
                                                "$capitalType $modifier onto $roadName"
                                            } else {
                                                "Continue on $roadName"
                                            }
                                        }
                                    }
                                    parsedSteps.add(RouteStep(instruction = instruction, distanceMeters = dist, durationSeconds = dur, type = type, modifier = modifier))
                                }
                            }
                        }

                        // A route with no geometry points falls through to the straight-line
                        // fallback.
                        if (nodesList.isNotEmpty()) {
                            return@withContext ActiveRoute(
                                destinationName = destName,
                                destinationLat = destLat,
                                destinationLng = destLng,
                                points = nodesList,
                                distanceMeters = routeDistance,
                                durationSeconds = duration,
                                routeSteps = parsedSteps,
                                lastUpdated = System.currentTimeMillis()
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Parsing errors such as a missing geometry object are only logged; control continues
            // to the fallback.
            e.printStackTrace()
        }

        // Routing failed: use a straight line to the destination
        val fallbackDistance = if (distance > 1_500_000.0) 25_000.0 else distance
        // No raw duration is passed, so only the mode's fixed speed applies.
        val fallbackDuration = getEstimatedDurationSeconds(fallbackDistance, travelMode)

        val isWalkingFallback = travelMode.lowercase() in listOf("walking", "walk", "foot", "running", "run")
        val isBicyclingFallback = travelMode.lowercase() in listOf("bicycling", "bike")

        val fallbackInstruction = if (isWalkingFallback) "Walk toward $destName" else if (isBicyclingFallback) "Ride toward $destName" else "Head toward $destName"

        // Two points and two steps: one step covering the whole distance, then an arrival step
        // with zero distance.
        ActiveRoute(
            destinationName = destName,
            destinationLat = destLat,
            destinationLng = destLng,
            points = listOf(
                RoutePoint(latitude = safeStartLat, longitude = safeStartLng),
                RoutePoint(latitude = destLat, longitude = destLng)
            ),
            distanceMeters = fallbackDistance,
            durationSeconds = fallbackDuration,
            routeSteps = listOf(
                RouteStep(instruction = fallbackInstruction, distanceMeters = fallbackDistance, durationSeconds = fallbackDuration),
                RouteStep(instruction = "Arrive at $destName", distanceMeters = 0.0, durationSeconds = 0.0, type = "arrive")
            ),
            lastUpdated = System.currentTimeMillis()
        )
    }

    /**
     * Turns a distance into seconds: walking, running and cycling always use fixed speeds, while
     * other modes keep the router's duration if its implied speed is plausible.
     */
    fun getEstimatedDurationSeconds(distanceMeters: Double, travelMode: String, rawDurationSeconds: Double = 0.0): Double {
        // Zero or negative distances give 0 and avoid dividing by a speed.
        if (distanceMeters <= 0.0) return 0.0
        val speedMps = when (travelMode.lowercase()) {
            "walk", "foot", "walking" -> 1.333
            "run", "running" -> 2.778
            "bike", "bicycling" -> 5.0
            "motorcycle" -> {
                // Trust the raw duration only if its average speed lies between 15 and 140 km/h
                val rawSpeedKmh = if (rawDurationSeconds > 0) (distanceMeters / 1000.0) / (rawDurationSeconds / 3600.0) else 0.0
                // Example: 10 km in 600 s is 60 km/h, which is within range, so 600 is returned;
                // 10 km in 120 s is 300 km/h, so the fixed speed is used.
                val isRawValid = (rawSpeedKmh in 15.0..140.0)
                if (isRawValid) return rawDurationSeconds

                // With that fallback, 10 km takes 10000 / 13.89, about 720 s.
                13.89 // fallback speed: 50 km/h
            }
            else -> {
                val rawSpeedKmh = if (rawDurationSeconds > 0) (distanceMeters / 1000.0) / (rawDurationSeconds / 3600.0) else 0.0
                val isRawValid = (rawSpeedKmh in 15.0..140.0)
                if (isRawValid) return rawDurationSeconds

                // Default fallback speed in m/s (45 km/h); for example, 10 km becomes 800 s.
                12.5
            }
        }
        // For walking, 1 km / 1.333 m/s is about 750 s.
        return distanceMeters / speedMps
    }

    /**
     * Returns only the route points of [fetchRoadRouteDetails] for the default travel mode.
     */
    suspend fun fetchRoadRoute(startLat: Double, startLng: Double, destLat: Double, destLng: Double): List<RoutePoint> = withContext(Dispatchers.IO) {
        // Uses the default name and car mode, so the straight-line fallback still yields two
        // points.
        fetchRoadRouteDetails(startLat, startLng, destLat, destLng).points
    }

    /**
     * Haversine formula on a sphere of radius 6,371 km; one degree of latitude gives about 111,195
     * m.
     */
    private fun haversineDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0 // Earth's radius in meters
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2.0) * kotlin.math.sin(dLat / 2.0) +
                kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
                kotlin.math.sin(dLon / 2.0) * kotlin.math.sin(dLon / 2.0)
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians.
        val c = 2.0 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1.0 - a))
        return R * c
    }
}
