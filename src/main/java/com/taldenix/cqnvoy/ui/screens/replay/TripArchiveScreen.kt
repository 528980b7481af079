/*
 * Shows the archive of past trips, lets the user narrow it with a text query and a travel-mode
 * chip, and asks for confirmation before deleting a trip. The trip list comes from
 * ConvoyRepository.pastTrips as Compose state, and a sync of the archive starts once, when the
 * screen first enters composition. The query and the mode filter are local remembered state.
 * Together with the trip list they drive a memoized filtered list, which feeds either an empty
 * placeholder or a keyed LazyColumn of rows. A row asks to delete a trip by setting pendingDelete,
 * which opens a dialog, and only that dialog's confirm button calls the repository delete.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray300
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray600
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowInfo
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Route
import compose.icons.tablericons.Search
import compose.icons.tablericons.Walk

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * onSelectTrip is handed unchanged to every row built by tripArchiveItem, and onBack is wired only
 * to the round back button in the header.
 */
@Composable
fun TripArchiveScreen(
    onSelectTrip: (TripTelemetry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = LocalLocalization.current.strings
    // Each new list emitted by the repository recomposes the screen and invalidates the filtered
    // list below, because trips is one of its remember keys.
    val trips by ConvoyRepository.pastTrips.collectAsState()
    
    var query by remember { mutableStateOf("") }
    // The filter is kept as a MutableState object, not only as a delegated var, so that
    // TripArchiveModeFilterItem receives the state holder itself; modeFilter on the next line
    // reads and writes that same holder for the code in this function.
    val modeFilterState = remember { mutableStateOf<TravelMode?>(null) }
    var modeFilter by modeFilterState
    var pendingDelete by remember { mutableStateOf<TripTelemetry?>(null) }

    // Keying on Unit makes the sync start once per entry into composition, not on every
    // recomposition, and the coroutine is cancelled if the screen leaves composition first.
    LaunchedEffect(Unit) {
        ConvoyRepository.syncTripArchive()
    }

    // The filter is recomputed only when the trip list, the query or the mode filter changes. The
    // query is trimmed and lower-cased, then matched as a substring of the convoy name, the trip
    // id or the travel mode string, and an empty query matches every trip. The mode check is ANDed
    // on top of that: for example, the query "  Lake " becomes "lake" and keeps a trip named
    // "Lakeside Run" only if its getMode() equals the selected mode, or if no mode is selected.
    val filtered = remember(trips, query, modeFilter) {
        val q = query.trim().lowercase()
        trips.filter { trip ->
            (q.isEmpty() ||
                trip.convoyName.lowercase().contains(q) ||
                trip.tripId.lowercase().contains(q) ||
                trip.travelMode.lowercase().contains(q)) &&
                (modeFilter == null || trip.getMode() == modeFilter)
        }
    }

    // The formatter is created once for this composition, so every row uses the pattern and the
    // default locale that were in effect when the screen first composed.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy • HH:mm", Locale.getDefault()) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(NowBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(NowSurfaceVariant)
                ) {
                    Icon(TablerIcons.ArrowLeft, null, tint = NowAccent, modifier = Modifier.size(18.dp))
                }
                
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = NowSurfaceVariant,
                        border = BorderStroke(1.dp, NowGray800),
                        modifier = Modifier.clickable {
                            // This header chip and the button in the empty state both call the
                            // same repository seed method; the screen adds nothing else of its
                            // own.
                            ConvoyRepository.seedTestWalkingTrip()
                        }
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(TablerIcons.Walk, null, tint = NowAccent, modifier = Modifier.size(13.dp))
                            Spacer(Modifier.width(5.dp))
                            Text(
                                strings.addTestTripAction,
                                color = NowAccent,
                                style = typography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.5.sp,
                                    fontSize = 10.sp
                                )
                            )
                        }
                    }

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = NowSurfaceVariant,
                        border = BorderStroke(1.dp, NowGray800)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A small dot in the info color drawn before the archive title label;
                            // it has no click handler.
                            Box(Modifier.size(6.dp).clip(CircleShape).background(NowInfo))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                strings.tripArchiveTitle,
                                color = NowAccent,
                                style = typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp, fontSize = 10.sp)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(strings.memoryArchiveTitle, color = NowAccent, style = typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(4.dp))
            // The count uses the unfiltered trips list, so with 5 archived trips and a filter that
            // leaves 2 visible, the text still starts with 5.
            Text("${trips.size} ${strings.tripArchiveDesc}", color = NowGray400, style = typography.bodySmall)
            Spacer(Modifier.height(16.dp))

            // Search Box
            CqnvoyTextField(
                value = query,
                onValueChange = { query = it },
                label = strings.searchTripPlaceholder,
                leadingIcon = TablerIcons.Search
            )
            
            Spacer(Modifier.height(14.dp))

            // Filter Chips
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "all" chip counts as selected exactly when no mode filter is set, and
                // tapping it clears the filter, so it is the only chip here that resets to showing
                // every mode.
                item {
                    val isSelected = modeFilter == null
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSelected) NowAccent else NowSurfaceVariant,
                        border = BorderStroke(1.dp, if (isSelected) NowAccent else NowGray800),
                        modifier = Modifier.clickable { modeFilter = null }
                    ) {
                        Text(
                            strings.allModesFilter,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (isSelected) NowBlack else NowGray300,
                            style = typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
                // The remaining chips, one for each TravelMode entry, are added by the helper,
                // which gets the shared state holder so that its selection and the "all" chip stay
                // consistent.
                TripArchiveModeFilterItem(TravelMode.entries, modeFilterState, strings)
            }

            Spacer(Modifier.height(16.dp))

            // The placeholder appears whenever the filtered list is empty, which covers both an
            // empty archive and a query or mode that matches none of the existing trips;
            // weight(1f) lets either branch take the height left in the Column.
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(TablerIcons.Route, null, tint = NowGray600, modifier = Modifier.size(48.dp))
                        Spacer(Modifier.height(12.dp))
                        Text(strings.noTripsFound, color = NowGray400, style = typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = NowAccent,
                            modifier = Modifier.clickable {
                                ConvoyRepository.seedTestWalkingTrip()
                            }
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(TablerIcons.Walk, null, tint = NowBlack, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    strings.addTestTripAction,
                                    color = NowBlack,
                                    style = typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Trip ids serve as stable item keys, so they must be unique within the
                    // filtered list, since LazyColumn rejects duplicate keys. The last lambda
                    // receives the trip a row wants deleted and stores it in pendingDelete, which
                    // shows the dialog below.
                    items(filtered, key = { it.tripId }) { trip ->
                        tripArchiveItem(trip, dateFormat, onSelectTrip, strings) { pendingDelete = it }
                    }
                }
            }
        }

        // Trip deletion alert dialog
        if (pendingDelete != null) {
            // The dialog exists only while pendingDelete is non-null; dismissing it by tapping
            // outside, by the back action or by the cancel button clears pendingDelete without
            // touching the repository.
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                title = {
                    Text(
                        strings.deleteTripDialogTitle,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Text(
                        strings.deleteTripDialogDesc,
                        color = NowGray300,
                        fontSize = 14.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val trip = pendingDelete
                            pendingDelete = null
                            if (trip != null) {
                                // The trip was copied into a local before pendingDelete was
                                // cleared, because the delegated var cannot be smart-cast and is
                                // already null at this point; closing the dialog first means a
                                // second tap cannot issue another delete for the same trip.
                                ConvoyRepository.deleteTripFromArchive(trip.tripId)
                            }
                        }
                    ) {
                        // The confirm label is the only element colored with a literal value
                        // rather than a theme constant.
                        Text(
                            strings.deleteAction,
                            color = Color(0xFFFF5252),
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete = null }) {
                        // Cancel only closes the dialog, and the trip stays in the archive.
                        Text(strings.cancelAction, color = NowGray400)
                    }
                },
                containerColor = NowSurfaceVariant,
                shape = RoundedCornerShape(16.dp)
            )
        }
    }
}
