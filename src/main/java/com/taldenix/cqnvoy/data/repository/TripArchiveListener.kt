package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class TripArchiveListener(private val userId: String) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            val cloudList = mutableListOf<TripTelemetry>()
            for (child in snapshot.children) {
                // Children that fail to parse are skipped, not treated as errors.
                ConvoyRepository.parseTripTelemetry(child)?.let { cloudList.add(it) }
            }

            val prefs = ConvoyRepository.prefs
            // The "synced_trip_ids" set holds ids already uploaded or seen in the cloud. A missing
            // preference gives an empty set, so every local trip then counts as never synced.
            val locallyDeletedIds = prefs?.getStringSet("synced_trip_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            // If two cloud trips share an id, associateBy keeps the last one.
            val cloudMap = cloudList.associateBy { it.tripId }

            // Mutable map of the currently displayed trips, keyed by trip id
            val localPastTripsMap = ConvoyRepository._pastTrips.value.associateBy { it.tripId }.toMutableMap()

            // 1. Identify local trips missing from the cloud that were never synced
            val uploadCandidates = localPastTripsMap.values.filter { 
                !locallyDeletedIds.contains(it.tripId) && !cloudMap.containsKey(it.tripId) 
            }

            if (uploadCandidates.isNotEmpty()) {
                val tripsRef = ConvoyRepository.db.getReference("users").child(userId).child("trip_archive")
                for (localTrip in uploadCandidates) {
                    tripsRef.child(localTrip.tripId).setValue(ConvoyRepository.tripToMap(localTrip))
                    locallyDeletedIds.add(localTrip.tripId)
                }
            }

            // 2. Identify trips deleted on another device and clear them from local history cache;
            // the trips just uploaded in step 1 are not in this snapshot yet and stay.
            val iterator = localPastTripsMap.entries.iterator()
            while (iterator.hasNext()) {
                val localEntry = iterator.next()
                if (locallyDeletedIds.contains(localEntry.key) && !cloudMap.containsKey(localEntry.key) && localEntry.value !in uploadCandidates) {
                    // Entry was synced before but is now missing from the cloud
                    iterator.remove()
                    locallyDeletedIds.remove(localEntry.key)
                }
            }

            // 3. Add all cloud trips to the map
            cloudList.forEach {
                // A cloud copy replaces any local trip with the same id.
                localPastTripsMap[it.tripId] = it
                locallyDeletedIds.add(it.tripId) // Cloud items are tracked as synced
            }

            // Save synchronized set back
            prefs?.edit()?.putStringSet("synced_trip_ids", locallyDeletedIds)?.apply()

            // Trips with no start timestamp sort as 0, so they land at the end.
            val finalSortedTrips = localPastTripsMap.values
                .sortedWith(compareByDescending { it.startedAt })

            ConvoyRepository._pastTrips.value = finalSortedTrips
            ConvoyRepository.persistTripsToPrefs(finalSortedTrips)
        } catch (e: Exception) {
            // A failure before the set is saved leaves both the set and the displayed trips
            // unchanged.
            e.printStackTrace()
        }
    }

    override fun onCancelled(error: DatabaseError) {}
}
