/*
 * Describes a named target point with coordinates and a radius that defaults to 50 meters.
 */
package com.taldenix.cqnvoy.domain.model

data class Destination(
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Double = 50.0,
)
