/*
 * Applies a fixed dark Material 3 colour scheme, built from the palette, to everything inside
 * CqnvoyTheme, together with the shared typography value. On a real device it also paints the
 * status and navigation bars black and asks for light icons on them; previews skip this window
 * step.
 */
package com.taldenix.cqnvoy.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Any role not listed here keeps the default that darkColorScheme gives it.
 */
private val CqnvoyColorScheme = darkColorScheme(
    // Primary
    primary                = NowAccent,
    onPrimary              = NowBlack,
    primaryContainer       = NowAccentDim,
    onPrimaryContainer     = NowAccent,

    // Secondary
    secondary              = NowAccentVariant,
    onSecondary            = NowBlack,
    secondaryContainer     = NowGray800,
    onSecondaryContainer   = NowGray200,

    // Tertiary
    tertiary               = NowGray400,
    onTertiary             = NowBlack,

    // Background + surface
    background             = NowBlack,
    onBackground           = NowGray200,
    surface                = NowSurface,
    onSurface              = NowGray200,
    surfaceVariant         = NowSurfaceVariant,
    onSurfaceVariant       = NowGray400,

    // Error
    error                  = NowError,
    onError                = NowBlack,

    // Outline
    outline                = NowGray700,
    outlineVariant         = NowGray800
)

@Composable
fun CqnvoyTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Preview tooling runs in edit mode, where there is no Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs again after every successful recomposition, so the bar settings are
        // reapplied each time.
        SideEffect {
            // The view's context must be the Activity itself; any other context makes this cast
            // throw.
            val window = (view.context as Activity).window
            window.statusBarColor = NowBlack.toArgb()
            window.navigationBarColor = NowBlack.toArgb()

            val insetsController = WindowCompat.getInsetsController(window, view)
            // Setting this to false asks for light icons, which stay readable on the black bars.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    MaterialTheme(
        colorScheme = CqnvoyColorScheme,
        typography  = typography,
        content     = content
    )
}
