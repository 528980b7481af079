/*
 * Fetches a road route from the current location to coordinates the caller already knows, so no
 * place search is done. It publishes the route as the convoy's synchronized active route, then
 * clears the dismissal, progress and dialog flags and shows a toast.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.data.service.RouteService
import com.taldenix.cqnvoy.domain.model.Convoy

suspend fun broadcastRoadRouteToTarget(
    myLoc: Pair<Double, Double>,
    lat: Double,
    lng: Double,
    name: String,
    convoy: Convoy,
    context: Context,
    isRouteDismissedLocally: MutableState<Boolean>,
    isCalculatingRoadRoute: MutableState<Boolean>,
    showSetRouteDialog: MutableState<Boolean>
) {
    // myLoc is read latitude first, longitude second, and the convoy's travel mode is passed
    // through.
    val route = RouteService.fetchRoadRouteDetails(
        startLat = myLoc.first,
        startLng = myLoc.second,
        destLat = lat,
        destLng = lng,
        destName = name,
        travelMode = convoy.travelMode
    )
    isRouteDismissedLocally.value = false
    ConvoyRepository.setSynchronizedActiveRoute(route)
    // Flags are cleared only after the route is published, so a thrown exception leaves them as
    // they were.
    isCalculatingRoadRoute.value = false
    showSetRouteDialog.value = false
    Toast.makeText(context, "Road-following route broadcasted!", Toast.LENGTH_SHORT).show()
}
