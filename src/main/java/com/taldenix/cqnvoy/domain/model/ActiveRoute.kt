/*
 * Holds a route to a named destination: its points, steps, total distance in meters and duration
 * in seconds.
 */
package com.taldenix.cqnvoy.domain.model

/**
 * Every field has a default, so an empty route can be built with no arguments.
 */
data class ActiveRoute(
    val destinationName: String = "",
    val destinationLat: Double = 0.0,
    val destinationLng: Double = 0.0,
    val points: List<RoutePoint> = emptyList(),
    val distanceMeters: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val routeSteps: List<RouteStep> = emptyList(),
    val setBy: String = "",
    val lastUpdated: Long = 0L
)
