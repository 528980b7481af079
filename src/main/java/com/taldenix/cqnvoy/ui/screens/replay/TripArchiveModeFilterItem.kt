/*
 * Adds one tappable chip per travel mode to a lazy list, so the user can pick a single mode as a
 * filter. The chosen mode lives in a MutableState supplied by the caller, where null means no
 * filter. Each chip reads that state to choose its colours and writes it when tapped. The item
 * builder picks the icon and the chip colours, then a private row composable draws the icon and
 * the label from travelModeLabel.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray300
import com.taldenix.cqnvoy.ui.theme.typography
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant

import compose.icons.TablerIcons
import compose.icons.tablericons.Bike
import compose.icons.tablericons.Car
import compose.icons.tablericons.Motorbike
import compose.icons.tablericons.Run
import compose.icons.tablericons.Walk

/**
 * This runs while a lazy list is being built, so it declares items instead of drawing. The items
 * have no keys, so each chip is identified by its position in the list.
 */
internal fun LazyListScope.TripArchiveModeFilterItem(
    items: List<TravelMode>,
    selectedModeFilter: MutableState<TravelMode?>,
    strings: Strings,
) {
    items(items = items) { mode ->
        val selected = selectedModeFilter.value == mode
        // This when is used as a value, so it must name every TravelMode; a new enum value stops
        // this from compiling until it gets an icon. The same mapping appears in tripArchiveItem.
        val modeIcon = when (mode) {
            TravelMode.CAR -> TablerIcons.Car
            TravelMode.MOTORCYCLE -> TablerIcons.Motorbike
            TravelMode.BICYCLING -> TablerIcons.Bike
            TravelMode.RUNNING -> TablerIcons.Run
            TravelMode.WALKING -> TablerIcons.Walk
        }

        // The border is 1 dp in both states and only its colour changes, so selecting a chip does
        // not change its size.
        Surface(
            // Tapping the selected mode again clears the filter
            modifier = Modifier.clickable { selectedModeFilter.value = if (selected) null else mode },
            shape = RoundedCornerShape(10.dp),
            color = if (selected) NowAccent else NowSurfaceVariant,
            border = BorderStroke(1.dp, if (selected) NowAccent else NowGray800)
        ) {
            TripArchiveModeFilterContent(
                selected = selected,
                icon = modeIcon,
                mode = mode,
                strings = strings
            )
        }
    }
}

@Composable
private fun TripArchiveModeFilterContent(selected: Boolean, icon: ImageVector, mode: TravelMode, strings: Strings) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The label next to the icon already names the mode, so the icon has no content
        // description. Icon and text share the same tint rule, so they switch colour together.
        Icon(icon, contentDescription = null, tint = if (selected) NowBlack else NowGray300, modifier = Modifier.size(14.dp))
        Text(
            travelModeLabel(mode, strings),
            color = if (selected) NowBlack else NowGray300,
            style = typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}
