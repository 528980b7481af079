/*
 * Picks a destination, fetches a road route to it from the current location, and publishes that
 * route as the convoy's synchronized active route. It then clears the progress and dialog flags
 * and shows a toast. A point the user already picked takes priority, and otherwise the query is
 * searched.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.data.service.PlaceSearchService
import com.taldenix.cqnvoy.data.service.RouteService
import com.taldenix.cqnvoy.domain.model.Convoy

suspend fun broadcastRoadRouteToDestination(
    query: String,
    myLoc: Pair<Double, Double>,
    context: Context,
    convoy: Convoy,
    chosenDestLat: MutableState<Double?>,
    chosenDestLng: MutableState<Double?>,
    isRouteDismissedLocally: MutableState<Boolean>,
    isCalculatingRoadRoute: MutableState<Boolean>,
    showSetRouteDialog: MutableState<Boolean>
) {
    val targetDestLat = chosenDestLat.value
    val targetDestLng = chosenDestLng.value
    // The picked point is used only if both coordinates are set; if either is null, the query is
    // searched instead.
    val (finalLat, finalLng) = if (targetDestLat != null && targetDestLng != null) {
        targetDestLat to targetDestLng
    } else {
        // The search is given the current position, and only the first result is taken.
        val results = PlaceSearchService.search(query, myLoc.first, myLoc.second, context)
        if (results.isNotEmpty()) {
            results[0].latitude to results[0].longitude
        } else {
            // No search result: use a point slightly offset from the current location
            myLoc.first + 0.05 to myLoc.second + 0.05
        }
    }
    // The query text becomes the route's destination name, even when a picked point was used.
    val route = RouteService.fetchRoadRouteDetails(
        startLat = myLoc.first,
        startLng = myLoc.second,
        destLat = finalLat,
        destLng = finalLng,
        destName = query,
        travelMode = convoy.travelMode
    )
    isRouteDismissedLocally.value = false
    ConvoyRepository.setSynchronizedActiveRoute(route)
    // These flags are cleared only after the fetch and publish return, so an exception leaves them
    // unchanged.
    isCalculatingRoadRoute.value = false
    showSetRouteDialog.value = false
    Toast.makeText(context, "Road route broadcasted!", Toast.LENGTH_SHORT).show()
}
