/*
 * Fetches a road route from the leader's location, or a fallback point, to the destination, writes
 * it to the convoy's activeRoute node, then mirrors it into the in-memory active convoy.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.data.service.RouteService
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.Destination

internal suspend fun createConvoyRoute(leaderMember: ConvoyMember, dest: Destination, convoyId: String) {
    try {
        // Without a leader location, start from a point offset from the destination
        val startLat = leaderMember.location?.latitude ?: (dest.latitude + 0.12)
        val startLng = leaderMember.location?.longitude ?: (dest.longitude + 0.12)

        val route = RouteService.fetchRoadRouteDetails(
            startLat, startLng, dest.latitude, dest.longitude, dest.name
        )

        val ref = ConvoyRepository.db.getReference("convoys").child(convoyId)
        ref.child("activeRoute").setValue(route)

        val currentConvoy = ConvoyRepository._activeConvoy.value
        // Updates the local copy only while this convoy is still active, so a late route never
        // lands on a different convoy.
        if (currentConvoy != null && currentConvoy.id == convoyId) {
            ConvoyRepository._activeConvoy.value = currentConvoy.copy(activeRoute = route)
        }
    } catch (e: Exception) {
        // Any failure, including the route fetch, is only logged and never reaches the caller.
        e.printStackTrace()
    }
}
