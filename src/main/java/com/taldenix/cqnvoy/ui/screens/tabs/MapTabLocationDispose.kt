/*
 * Pairs a fused location client with a location callback so the disposable effect's cleanup
 * removes updates for exactly that callback object.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.gms.location.FusedLocationProviderClient

internal class MapTabLocationDispose(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val callback: MapTabLocationCallback,
) : DisposableEffectResult {
    // Stops location updates when the effect leaves composition.
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(callback)
    }
}
