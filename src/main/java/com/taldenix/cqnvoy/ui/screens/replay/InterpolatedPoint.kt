package com.taldenix.cqnvoy.ui.screens.replay

/** A position on the replayed track with its speed and target bearing. */
internal data class InterpolatedPoint(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Float,
    val targetBearing: Double,
)
