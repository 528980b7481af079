/*
 * Refreshes the shared health state, then either shows the health-check sheet and stops, or pushes
 * the last known fused location to ConvoyRepository. The location update arrives later in a
 * success listener, after this function has returned.
 */
package com.taldenix.cqnvoy

import android.location.Location
import androidx.compose.runtime.MutableState
import com.taldenix.cqnvoy.core.health.SystemHealthManager
import com.taldenix.cqnvoy.core.health.SystemHealthState
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.google.android.gms.location.LocationServices

internal suspend fun MainActivity.checkHealthAndLocation(
    healthState: MutableState<SystemHealthState>,
    showHealthCheckSheet: MutableState<Boolean>
) {
    val needsPrompt = SystemHealthManager.shouldPromptHealthCheck(this)
    healthState.value = SystemHealthManager.checkCurrentHealth(this)
    
    if (needsPrompt) {
        showHealthCheckSheet.value = true
        return
    }
    
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    // Without location permission this throws SecurityException, which is only printed.
    try {
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            location?.let {
                ConvoyRepository.updateMyLocation(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    bearing = it.bearing,
                    speedKmh = it.speed * 3.6f
                )
            }
        }
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
}
