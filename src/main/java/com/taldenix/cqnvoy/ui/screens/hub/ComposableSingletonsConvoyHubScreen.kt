package com.taldenix.cqnvoy.ui.screens.hub

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

/**
 * Shared composable lambdas used by the hub screen.
 */
object `ComposableSingletons$ConvoyHubScreenKt` {
    /**
     * Back-arrow icon in the accent colour; "Back" is what screen readers announce. Each lambda is
     * stored once in this object, so every caller gets the same instance.
     */
    internal val `lambda$-556365080`: @Composable () -> Unit = {
        Icon(imageVector = TablerIcons.ArrowLeft, contentDescription = "Back", tint = NowAccent)
    }

    /** Shows the animated count in bold accent text. */
    internal val `lambda$1846790844`: @Composable AnimatedContentScope.(Int) -> Unit = { count ->
        Text(
            text = count.toString(),
            color = NowAccent,
            style = typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}
