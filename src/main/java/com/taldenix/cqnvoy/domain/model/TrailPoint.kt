/*
 * Holds one recorded position sample with its timestamp and speed.
 */
package com.taldenix.cqnvoy.domain.model

data class TrailPoint(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val timestamp: Long = 0L,
    val speedKmh: Float = 0f
)
