package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.ui.components.CqnvoyCard

import compose.icons.TablerIcons
import compose.icons.tablericons.Bike
import compose.icons.tablericons.Car
import compose.icons.tablericons.Motorbike
import compose.icons.tablericons.Run
import compose.icons.tablericons.Walk

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max

internal fun LazyListScope.TripArchiveTripItem(
    items: List<TripTelemetry>,
    dateFormat: SimpleDateFormat,
    onSelectTrip: (TripTelemetry) -> Unit,
    strings: Strings,
    tripToDelete: MutableState<TripTelemetry?>,
) {
    // Keyed by trip.id, so ids must be unique within the list because Compose rejects duplicate
    // keys.
    items(items = items, key = { trip -> trip.tripId }) { trip ->
        val durationMinutes = max(1L, (trip.endedAt - trip.startedAt) / 60000L)
        val dateLabel = dateFormat.format(Date(trip.startedAt))
        // Same icon mapping as the mode filter chips, so a trip card and its filter look alike.
        val modeIcon = when (trip.getMode()) {
            TravelMode.CAR -> TablerIcons.Car
            TravelMode.MOTORCYCLE -> TablerIcons.Motorbike
            TravelMode.BICYCLING -> TablerIcons.Bike
            TravelMode.RUNNING -> TablerIcons.Run
            TravelMode.WALKING -> TablerIcons.Walk
        }

        CqnvoyCard(modifier = Modifier.fillMaxWidth().clickable { onSelectTrip(trip) }) {
            TripArchiveTripContent(
                icon = modeIcon,
                trip = trip,
                dateLabel = dateLabel,
                strings = strings,
                onSelectTrip = onSelectTrip,
                tripToDelete = tripToDelete,
                durationMinutes = durationMinutes
            )
        }
    }
}
