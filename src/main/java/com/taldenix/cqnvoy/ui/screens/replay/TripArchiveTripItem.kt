/*
 * Shows archived trips as cards in a lazy list, each with a mode icon, the convoy name, the start
 * date, a distance, duration and mode line, and replay and delete buttons. The list builder keys
 * cards by trip id. A delete tap only writes that trip into the caller's tripToDelete state, and
 * whatever watches that state does the actual removal. tripArchiveItem works out the duration and
 * date text, then a private composable lays out the row.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowError
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.tablericons.PlayerPlay
import compose.icons.tablericons.Trash
import java.util.Locale
import androidx.compose.ui.Modifier

import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.core.localization.localizedTitle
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
    // Keyed by trip.tripId, so ids must be unique within the list because Compose rejects
    // duplicate keys.
    items(items = items, key = { trip -> trip.tripId }) { trip ->
        tripArchiveItem(trip, dateFormat, onSelectTrip, strings) { tripToDelete.value = it }
    }
}

/** One archived trip's card; onDelete asks to delete it. */
@Composable
internal fun tripArchiveItem(
    trip: TripTelemetry,
    dateFormat: SimpleDateFormat,
    onSelectTrip: (TripTelemetry) -> Unit,
    strings: Strings,
    onDelete: (TripTelemetry) -> Unit,
) {
    // Whole minutes, rounded down and never below 1. For example, 150000 ms gives 2, and any span
    // under two minutes, including one where endedAt is before startedAt, shows 1.
    val durationMinutes = max(1L, (trip.endedAt - trip.startedAt) / 60000L)
    // startedAt is passed to Date, so it is treated as epoch milliseconds. The pattern and time
    // zone come from the formatter the caller passes in.
    val dateLabel = dateFormat.format(Date(trip.startedAt))
    val modeIcon = when (trip.getMode()) {
        TravelMode.CAR -> TablerIcons.Car
        TravelMode.MOTORCYCLE -> TablerIcons.Motorbike
        TravelMode.BICYCLING -> TablerIcons.Bike
        TravelMode.RUNNING -> TablerIcons.Run
        TravelMode.WALKING -> TablerIcons.Walk
    }
    // The whole card selects the trip, and the icon buttons inside it handle their own taps.
    CqnvoyCard(modifier = Modifier.fillMaxWidth().clickable { onSelectTrip(trip) }) {
        TripArchiveTripContent(
            icon = modeIcon,
            trip = trip,
            dateLabel = dateLabel,
            strings = strings,
            onSelectTrip = onSelectTrip,
            onDelete = onDelete,
            durationMinutes = durationMinutes
        )
    }
}

@Composable
private fun TripArchiveTripContent(
    icon: ImageVector,
    trip: TripTelemetry,
    dateLabel: String,
    strings: Strings,
    onSelectTrip: (TripTelemetry) -> Unit,
    onDelete: (TripTelemetry) -> Unit,
    durationMinutes: Long,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = NowAccent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width that is left over, so long names shrink the
        // text and not the two trailing buttons.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank or whitespace-only convoy name falls back to the generic session label.
            Text(trip.convoyName.ifBlank { strings.convoySession }, color = NowAccent, style = typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Text(dateLabel, color = NowGray400, style = typography.bodySmall)
            // Locale.US keeps a dot as the decimal separator whatever the device language. For
            // example, 12.36 km and 27 min give "12.4 km • 27 min • " followed by the mode label.
            Text(
                String.format(Locale.US, "%.1f km • %d min • %s", trip.totalDistanceKm, durationMinutes, travelModeLabel(trip.getMode(), strings)),
                color = NowGray400,
                style = typography.bodySmall
            )
        }
        // This does the same as tapping the card body and exists as an explicit replay control.
        IconButton(onClick = { onSelectTrip(trip) }) {
            Icon(TablerIcons.PlayerPlay, contentDescription = strings.replayAction, tint = NowAccent)
        }
        // This only hands the trip to onDelete; in the list, that marks it as pending deletion and
        // removes nothing here.
        IconButton(onClick = { onDelete(trip) }) {
            Icon(TablerIcons.Trash, contentDescription = strings.deleteTripAction, tint = NowError)
        }
    }
}

/** A travel mode's name in the app's language. */
internal fun travelModeLabel(mode: TravelMode, strings: Strings): String = mode.localizedTitle(strings)
