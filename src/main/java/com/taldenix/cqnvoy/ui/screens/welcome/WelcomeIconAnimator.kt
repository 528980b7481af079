/*
 * Plays the rotation and the scale pulse together by launching each in its own coroutine on the
 * given scope. Both last 200 ms, so they finish together.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the rotation and scale animations concurrently. */
internal class WelcomeIconAnimator(
    private val rotationAnim: Animatable<Float, AnimationVector1D>,
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Returns right after launching both jobs without waiting for them; cancelling the scope stops
     * both animations.
     */
    suspend fun animate(scope: CoroutineScope) {
        scope.launch { RotationAnimator(rotationAnim).animate() }
        scope.launch { ScaleAnimator(scaleAnim).animate() }
    }
}
