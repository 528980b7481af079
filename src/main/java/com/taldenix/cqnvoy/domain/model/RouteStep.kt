/*
 * One route instruction with its distance in meters and duration in seconds.
 */
package com.taldenix.cqnvoy.domain.model

data class RouteStep(
    val instruction: String = "",
    val distanceMeters: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val type: String = "",
    val modifier: String = "",
)
