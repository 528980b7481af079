/*
 * Describes one trip's summary and recorded trail for Firebase Realtime Database, storing
 * travelMode as a string id that getMode resolves to a TravelMode when read.
 */
package com.taldenix.cqnvoy.domain.model

import com.google.firebase.database.Exclude

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor, which Firebase
 * needs to map snapshots into this class.
 */
data class TripTelemetry(
    val tripId: String = "",
    val convoyId: String = "",
    val convoyName: String = "",
    val travelMode: String = TravelMode.CAR.id,
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val totalDistanceKm: Float = 0f,
    val topSpeedKmh: Float = 0f,
    val avgSpeedKmh: Float = 0f,
    val participantCount: Int = 0,
    val trailPoints: List<TrailPoint> = emptyList(),
    val waypointsCount: Int = 0,
    val destinationName: String = "",
    val destinationLat: Double = 0.0,
    val destinationLng: Double = 0.0,
    val participantNames: List<String> = emptyList()
) {
    // Derived from travelMode; kept out of Firebase serialization.
    @Exclude
    fun getMode(): TravelMode = TravelMode.fromId(travelMode)
}
