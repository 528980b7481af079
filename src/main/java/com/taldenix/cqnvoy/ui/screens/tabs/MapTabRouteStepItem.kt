/*
 * Renders one route step, picked by list index, as a full-width bordered card in a lazy list,
 * handing both the step and the whole convoy to the step content.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.RouteStep
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant

internal class MapTabRouteStepItem(
    private val items: List<RouteStep>,
    private val convoy: Convoy,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list access throws.
        val step = items[index]
        // No click handler is given, so step cards only display.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = NowSurfaceVariant,
            border = BorderStroke(1.dp, NowGray800),
            content = { MapTabRouteStepContent(step, convoy) },
        )
    }
}
