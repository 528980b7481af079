/*
 * Holds one position fix with coordinates, heading, speed in km/h and a timestamp, all defaulting
 * to zero.
 */
package com.taldenix.cqnvoy.domain.model

data class ConvoyLocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val heading: Float = 0f,
    val speedKmh: Float = 0f,
    val timestamp: Long = 0L,
)
