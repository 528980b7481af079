/*
 * Holds a back-arrow icon as a composable lambda value, so a screen can pass it directly into any
 * slot that takes @Composable () -> Unit.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.taldenix.cqnvoy.ui.theme.NowAccent
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

internal object TripArchiveIcons {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.ArrowLeft,
            contentDescription = "Back",
            tint = NowAccent
        )
    }
}
