package com.taldenix.cqnvoy.domain.model

/**
 * A point of interest a convoy member pins on the map; every field has a default.
 */
data class Waypoint(
    val id: String = "",
    val title: String = "",
    val icon_type: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val authorName: String = "",
    val timestamp: Long = 0L
)
