package com.taldenix.cqnvoy

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.service.ConvoyTrackingService

internal suspend fun MainActivity.syncConvoyTracking(
    activeConvoy: State<Convoy?>,
    currentDestination: MutableState<AppDestination>
) {
    // Called when the active convoy changes, so tracking starts once for each convoy entered; only
    // the screen change is skipped while on ACTIVE_CONVOY or SETTINGS.
    if (activeConvoy.value != null) {
        if (currentDestination.value != AppDestination.ACTIVE_CONVOY && currentDestination.value != AppDestination.SETTINGS) {
            currentDestination.value = AppDestination.ACTIVE_CONVOY
        }
        ConvoyTrackingService.start(this, activeConvoy.value!!.code)
    } else if (activeConvoy.value == null && (currentDestination.value == AppDestination.ACTIVE_CONVOY || currentDestination.value == AppDestination.SETTINGS)) {
        ConvoyTrackingService.stop(this)
        
        // Show the replay if a completed trip is available, otherwise return to the welcome screen
        if (ConvoyRepository.lastCompletedTrip.value != null) {
            currentDestination.value = AppDestination.TRIP_REPLAY
        } else {
            currentDestination.value = AppDestination.WELCOME
        }
    }
}
