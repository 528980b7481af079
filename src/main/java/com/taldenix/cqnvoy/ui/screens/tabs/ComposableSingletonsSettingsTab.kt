package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.cqnvoy.ui.components.PremiumBadge
import com.taldenix.cqnvoy.ui.components.VerifiedBadge
import com.taldenix.cqnvoy.ui.theme.NowAccent

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.ChevronLeft
import compose.icons.tablericons.Copy
import compose.icons.tablericons.Crown

// Composable lambdas of SettingsTab that capture nothing, shared as singletons.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsTabKt` {

    /**
     * Each key must stay unique within this object. Values are typed as Function2 because the
     * composer and an Int of change flags are passed explicitly; the cast is unchecked, hence the
     * suppression.
     */
    internal val `lambda$1217706249`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1217706249,
            tracked = false,
            @Composable { ->
                Box(contentAlignment = Alignment.Center) {
                    // The Box centres the 20dp icon inside whatever size the caller gives the
                    // slot.
                    Icon(TablerIcons.ChevronLeft, contentDescription = "Back",
                        modifier = Modifier.size(20.dp), tint = NowAccent)
                }
            }
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-1066867813`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = -1066867813, tracked = false, @Composable { ->
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The crown has no content description because the "LEADER" text beside it already
            // carries the meaning for accessibility services. It uses the same opaque amber as the
            // label so both read as one badge.
            Icon(TablerIcons.Crown, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color(0xFFFFAA00))
            Spacer(Modifier.width(4.dp))
            // The 9sp bold override keeps the label within a small badge next to the 12dp crown.
            Text("LEADER", color = Color(0xFFFFAA00), style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold))
        }
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$136010176`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = 136010176, tracked = false, @Composable { ->
        Icon(TablerIcons.Copy, contentDescription = "Copy code",
            modifier = Modifier.size(18.dp), tint = NowAccent)
    }) as Function2<Composer, Int, Unit>

    /**
     * Without a size modifier this back arrow takes Icon's default size, unlike the 20dp variant
     * below.
     */
    internal val `lambda$-98330198`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = -98330198, tracked = false, @Composable { ->
        Icon(TablerIcons.ArrowLeft, contentDescription = "Back", tint = androidx.compose.ui.graphics.Color.White)
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$936445221`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = 936445221, tracked = false, @Composable { ->
        Icon(TablerIcons.ArrowLeft, contentDescription = "Back",
            modifier = Modifier.size(20.dp), tint = androidx.compose.ui.graphics.Color.White)
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1523937405`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = -1523937405, tracked = false, @Composable { ->
        PremiumBadge(size = 20.dp)
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1238801502`: Function2<Composer, Int, Unit> = composableLambdaInstance(key = -1238801502, tracked = false, @Composable { ->
        VerifiedBadge(size = 20.dp)
    }) as Function2<Composer, Int, Unit>
}
