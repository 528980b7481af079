/*
 * Squeezes the scale down to 0.9 over 80 ms, then brings it back to 1.0 over 120 ms, so the whole
 * pulse takes about 200 ms.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Handles scale animation: squeeze and bounce back. */
internal class ScaleAnimator(
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
) {
    suspend fun animate() {
        // The return to 1.0 starts only after this call returns, because each animateTo suspends
        // until its animation ends.
        scaleAnim.animateTo(0.9f, tween(80, easing = FastOutSlowInEasing))
        scaleAnim.animateTo(1.0f, tween(120, easing = FastOutSlowInEasing))
    }
}
