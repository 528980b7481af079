package com.taldenix.cqnvoy.data.maps

import com.taldenix.cqnvoy.data.repository.createConvoyRoute
import com.taldenix.cqnvoy.domain.model.ConvoyLocation
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.Destination

/**
 * Computes a new convoy's road route from the leader's start and publishes it as the convoy's
 * active route.
 */
object DirectionsManager {
    suspend fun calculateAndSyncRoute(
        startLat: Double,
        startLng: Double,
        destLat: Double,
        destLng: Double,
        destName: String,
        convoyId: String
    ) = createConvoyRoute(
        ConvoyMember(location = ConvoyLocation(startLat, startLng)),
        Destination(name = destName, latitude = destLat, longitude = destLng),
        convoyId
    )
}
