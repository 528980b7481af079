/*
 * Runs two tweens on the caller's Animatable one after another, suspending until both finish.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Brief shrink and spring-back of the minus button. */
internal suspend fun animateMinusScale(minusScale: Animatable<Float, AnimationVector1D>
) {
    // Shrinks to 85% of full size over 60 ms.
    minusScale.animateTo(0.85f, tween(durationMillis = 60, easing = FastOutSlowInEasing))
    // Then returns to full size over 100 ms, for 160 ms in all.
    minusScale.animateTo(1f, tween(durationMillis = 100, easing = FastOutSlowInEasing))
}
