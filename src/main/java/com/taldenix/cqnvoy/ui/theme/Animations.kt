/*
 * Supplies two Compose animation helpers: a modifier that fades content in while sliding it up to
 * its resting place after a delay that grows with its index, and a composable returning a scale
 * that swings endlessly between two bounds.
 */
package com.taldenix.cqnvoy.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay

/**
 * Staggered fade + slide entrance animation for list items.
 */
fun Modifier.fadeSlideIn(
    index: Int = 0,
    durationMs: Int = 600,
    staggerDelayMs: Long = 80L,
    slideOffsetY: Int = 60,
): Modifier = composed {
    // Remembered, so recomposition keeps the running animation instead of restarting from zero
    // alpha.
    val alpha = remember { Animatable(0f) }
    val offsetY = remember { Animatable(slideOffsetY.toFloat()) }

    // Keyed on Unit, each effect runs once per entry into composition; index 3 with the default 80
    // ms waits 240 ms before starting.
    LaunchedEffect(Unit) {
        delay(staggerDelayMs * index)
        alpha.animateTo(1f, tween(durationMs, easing = FastOutSlowInEasing))
    }
    // A separate effect lets the slide run concurrently with the fade rather than after it.
    LaunchedEffect(Unit) {
        delay(staggerDelayMs * index)
        offsetY.animateTo(0f, tween(durationMs, easing = FastOutSlowInEasing))
    }

    this.graphicsLayer {
        this.alpha = alpha.value
        this.translationY = offsetY.value
    }
}

@Composable
fun rememberBreathingScale(
    from: Float = 1f,
    to: Float = 1.03f,
    durationMs: Int = 3000,
): Float {
    val transition = rememberInfiniteTransition(label = "breathing")
    // Reverse mode goes from to to and back, each leg taking durationMs.
    val scale by transition.animateFloat(
        initialValue = from,
        targetValue = to,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathingScale",
    )
    return scale
}
