package com.taldenix.cqnvoy.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * CompositionLocal to control the burn-in protection state.
 * Default is true.
 */
val LocalBurnInProtectionEnabled = compositionLocalOf { true }

/**
 * A Modifier that occasionally shifts a Composable by up to 1dp to protect
 * OLED displays from burn-in on static UI elements.
 * 
 * @param enabled Whether to apply the shift.
 * @param intervalMs Interval between shifts, 5 minutes (300,000ms) by default.
 */
fun Modifier.pixelShiftProtection(
    enabled: Boolean = true,
    intervalMs: Long = 5 * 60 * 1000L
): Modifier = composed {
    // Shifting runs only when both this CompositionLocal and the enabled parameter are true, so a
    // provider higher up can switch it off for a whole subtree.
    val isBurnInEnabled = LocalBurnInProtectionEnabled.current

    if (isBurnInEnabled && enabled) {
        val density = LocalDensity.current
        
        // Use Animatable for smooth, non-jerky movement
        val shiftX = remember { Animatable(0f) }
        val shiftY = remember { Animatable(0f) }

        // Keyed on Unit, the loop starts once when this enters composition and keeps the first
        // intervalMs; it is cancelled when the branch leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                delay(intervalMs)
                
                // Random offset of -1, 0 or 1 dp on each axis
                val offsetX = Random.nextInt(-1, 2).toFloat()
                val offsetY = Random.nextInt(-1, 2).toFloat()

                // Targets are absolute, so drift never exceeds 1dp from the origin. At density 3,
                // 1dp is 3px. X and Y animate one after the other, about 1.2s in total.
                shiftX.animateTo(with(density) { offsetX.dp.toPx() }, animationSpec = tween(600))
                shiftY.animateTo(with(density) { offsetY.dp.toPx() }, animationSpec = tween(600))
            }
        }
        
        // The offsets are read inside the layer block, so movement redraws the layer without
        // recomposing or changing layout.
        graphicsLayer {
            translationX = shiftX.value
            translationY = shiftY.value
        }
    } else {
        // Turning protection off discards the remembered offsets, so re-enabling starts again at
        // zero.
        this
    }
}

/** The prefs key of the OLED burn-in protection setting in "cqnvoy_prefs"; on unless turned off. */
const val BURN_IN_PROTECTION_KEY = "oled_burn_in_protection"

/**
 * The burn-in protection setting as state, following the preference while the app runs.
 */
@androidx.compose.runtime.Composable
fun rememberBurnInProtectionSetting(context: android.content.Context): androidx.compose.runtime.State<Boolean> {
    val prefs = remember { context.getSharedPreferences("cqnvoy_prefs", android.content.Context.MODE_PRIVATE) }
    val enabled = remember { androidx.compose.runtime.mutableStateOf(prefs.getBoolean(BURN_IN_PROTECTION_KEY, true)) }
    androidx.compose.runtime.DisposableEffect(prefs) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { p, _ ->
            enabled.value = p.getBoolean(BURN_IN_PROTECTION_KEY, true)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return enabled
}
