package com.taldenix.cqnvoy.data.service

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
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
    suspend fun search(query: String, lat: Double, lng: Double, context: Context): List<PlaceSuggestion> {
        if (query.isBlank() || !Geocoder.isPresent()) return emptyList()
        val addresses = lookUp(context, query.trim())
        return addresses.filter { it.hasLatitude() && it.hasLongitude() }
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

    /** The Geocoder's answer; from Android 13 on through its listener, which does not block. */
    private suspend fun lookUp(context: Context, query: String): List<Address> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine { continuation ->
                Geocoder(context).getFromLocationName(query, 5, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses)
                    override fun onError(errorMessage: String?) = continuation.resume(emptyList())
                })
            }
        } else {
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                try { Geocoder(context).getFromLocationName(query, 5).orEmpty() } catch (e: Exception) { emptyList() }
            }
        }
}
