/*
 * Turns the animated value to 90 degrees over 200 ms with fast-out-slow-in easing; once the value
 * is already 90, later calls cause no visible turn.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Handles rotation animation: turns to 90 degrees. */
internal class RotationAnimator(
    private val rotationAnim: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Suspends until the animation ends or is cancelled.
     */
    suspend fun animate() {
        rotationAnim.animateTo(90f, tween(200, easing = FastOutSlowInEasing))
    }
}
