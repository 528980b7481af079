/*
 * Enumerates the supported transport modes, each carrying display text, a speed unit, a pace flag
 * and a routing profile; fromId maps a stored string id back to a mode.
 */
package com.taldenix.cqnvoy.domain.model

/**
 * OSRM (Open Source Routing Machine) profiles and UI parameters for different transport modes.
 */
enum class TravelMode(
    val id: String,
    val title: String,
    val subtitle: String,
    val speedUnit: String,
    val isPaceBased: Boolean,
    val osrmProfile: String
) {
    CAR("car", "Car / Auto", "Automotive cruises & convoys", "km/h", false, "driving"),
    MOTORCYCLE("motorcycle", "Motorcycle", "Bikes & twisty canyon rides", "km/h", false, "driving"),
    BICYCLING("bicycling", "Bicycle", "Cycling peloton & group rides", "km/h", false, "bike"),
    RUNNING("running", "Running", "Runners & marathon training", "min/km", true, "foot"),
    WALKING("walking", "Walking", "Hikes, treks & city walks", "min/km", true, "foot");

    companion object {
        fun fromId(id: String?): TravelMode {
            // Matching ignores case, so "Running" gives RUNNING; a null or unknown id falls back
            // to CAR.
            return entries.find { it.id.equals(id, ignoreCase = true) } ?: CAR
        }
    }
}
