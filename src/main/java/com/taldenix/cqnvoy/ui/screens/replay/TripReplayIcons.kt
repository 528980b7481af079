/*
 * Holds the replay screen's small visuals as composable lambda values that can be passed straight
 * into slot parameters; the arrow icons share the NowAccent tint while the status dot uses
 * NowSuccess.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.PlayerSkipBack
import compose.icons.tablericons.PlayerSkipForward

internal object TripReplayIcons {
    // Small round status dot, centered in its box
    val statusDot: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The inner box draws the 6 dp dot; clipping before the background makes the fill
            // circular instead of square.
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(NowSuccess)
            )
        }
    }

    /**
     * Draws the same arrow as TripArchiveIcons.backIcon with no size modifier, so it keeps Icon's
     * default size.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.ArrowLeft,
            contentDescription = "Back",
            tint = NowAccent
        )
    }

    /**
     * Fixed at 16 dp, smaller than the back arrow; screen readers announce the content
     * description.
     */
    val stepBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.PlayerSkipBack,
            contentDescription = "Step Back",
            modifier = Modifier.size(16.dp),
            tint = NowAccent
        )
    }

    /**
     * Mirrors stepBackIcon with the forward glyph, so both step buttons render at the same size
     * and tint.
     */
    val stepForwardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.PlayerSkipForward,
            contentDescription = "Step Forward",
            modifier = Modifier.size(16.dp),
            tint = NowAccent
        )
    }
}
