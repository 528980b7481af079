/*
 * Describes a convoy with its leader, travel mode, participant cap, optional destination and
 * active route, plus members, waypoints and leader trail points keyed by String.
 */
package com.taldenix.cqnvoy.domain.model

data class Convoy(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val leaderId: String = "",
    val travelMode: String = "car",
    val maxParticipants: Int = 10,
    val destination: Destination? = null,
    val isEnded: Boolean = false,
    val isVerified: Boolean = false,
    val isOfficial: Boolean = false,
    val createdAt: Long = 0L,
    val members: Map<String, ConvoyMember> = emptyMap(),
    val waypoints: Map<String, Waypoint> = emptyMap(),
    val activeRoute: ActiveRoute? = null,
    val leaderTrail: Map<String, TrailPoint> = emptyMap()
) {
    /**
     * Turns the stored travelMode string, which defaults to "car", into a TravelMode through
     * TravelMode.fromId.
     */
    fun getMode(): TravelMode = TravelMode.fromId(travelMode)
}
