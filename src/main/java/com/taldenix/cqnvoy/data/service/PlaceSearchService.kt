package com.taldenix.cqnvoy.data.service

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A place the search offers: its label and coordinates. */
data class PlaceSuggestion(
    val id: String,
    val fullText: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)

/**
 * Place search on the platform Geocoder; results nearest to the given position come first.
 */
object PlaceSearchService {
    @Suppress("DEPRECATION")
    suspend fun search(query: String, lat: Double, lng: Double, context: Context): List<PlaceSuggestion> =
        withContext(Dispatchers.IO) {
            if (query.isBlank() || !Geocoder.isPresent()) return@withContext emptyList()
            val addresses = try {
                Geocoder(context).getFromLocationName(query.trim(), 5).orEmpty()
            } catch (e: Exception) {
                emptyList()
            }
            addresses.filter { it.hasLatitude() && it.hasLongitude() }
                .sortedBy { (it.latitude - lat) * (it.latitude - lat) + (it.longitude - lng) * (it.longitude - lng) }
                .map { address ->
                    val label = (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }
                        .joinToString(", ").ifBlank { address.featureName ?: query.trim() }
                    PlaceSuggestion(
                        id = "${address.latitude},${address.longitude}",
                        fullText = label,
                        latitude = address.latitude,
                        longitude = address.longitude
                    )
                }
        }
}
