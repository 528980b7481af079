/*
 * Holds the input handlers and small views for creating a convoy. Typing a place updates shared
 * query and coordinate states, and picking a suggestion fills in the coordinates. The create click
 * reads all of these states, creates the convoy through the repository and then calls back.
 * Clearing the query also clears the coordinates, so a create made after clearing sends no
 * position. NfcHint and IncreaseIcon are display pieces built from theme colours and localized
 * strings.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.data.service.PlaceSuggestion
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray600
import com.taldenix.cqnvoy.ui.theme.NowGray700
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Nfc
import compose.icons.tablericons.Plus

private fun onQueryChange(
    queryState: MutableState<String>,
    latState: MutableState<Double?>,
    lngState: MutableState<Double?>,
    text: String
) {
    queryState.value = text
    // Blank or whitespace-only text drops the coordinates from an earlier suggestion. Non-blank
    // typing keeps them, so editing the text after picking a suggestion leaves the old coordinates
    // in place.
    if (text.isBlank()) {
        latState.value = null
        lngState.value = null
    }
}

/**
 * Only the coordinates are stored; the query text is left as it is.
 */
private fun onSuggestionSelected(
    latState: MutableState<Double?>,
    lngState: MutableState<Double?>,
    suggestion: PlaceSuggestion
) {
    latState.value = suggestion.latitude
    lngState.value = suggestion.longitude
}

internal fun onCreateClick(
    onCreated: () -> Unit,
    latState: MutableState<Double?>,
    lngState: MutableState<Double?>,
    queryState: MutableState<String>,
    titleState: MutableState<String>,
    seatsState: MutableIntState,
    travelModeState: MutableState<TravelMode>,
) {
    // A typed place without a picked suggestion falls back to fixed default coordinates
    val lat = latState.value ?: if (queryState.value.isNotBlank()) 41.0420 else null
    // Latitude and longitude are resolved separately. For example, the query "abc" with no
    // suggestion picked gives both defaults, while a blank query with no suggestion gives null for
    // both.
    val lng = lngState.value ?: if (queryState.value.isNotBlank()) 29.0080 else null

    // The title is trimmed, and a blank query is sent as null so no place name goes with the
    // convoy; the travel mode is passed by its id.
    ConvoyRepository.createConvoy(
        titleState.value.trim(),
        seatsState.intValue,
        queryState.value.ifBlank { null },
        lat,
        lng,
        travelModeState.value.id
    )

    // Runs after the create call returns, on the same thread.
    onCreated()
}

@Composable
internal fun NfcHint(strings: Strings) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 34dp rounded tile with a 1dp border; clip comes before background so the fill follows
        // the rounded corners.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(NowBlack)
                .border(1.dp, NowGray700, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null content description leaves the icon unannounced to accessibility services;
            // the text beside it carries the meaning.
            Icon(TablerIcons.Nfc, null, Modifier.size(18.dp), tint = NowAccent)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                strings.nfcTapActiveTitle,
                style = typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                color = NowAccent
            )
            Text(
                strings.nfcTapActiveDesc,
                style = typography.labelSmall.copy(fontSize = 11.sp),
                color = NowGray400
            )
        }
    }
}

/**
 * Draws only the plus icon; the value is read for its colour and is not changed here.
 */
@Composable
private fun IncreaseIcon(value: MutableIntState) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = TablerIcons.Plus,
            contentDescription = "Increase",
            modifier = Modifier.size(16.dp),
            tint = if (value.intValue < 50) NowAccent else NowGray600
        )
    }
}
