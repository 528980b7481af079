package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref

// Advances the scrubber by the real time elapsed since the last frame and wraps to the start at the end
internal fun tripReplayFrameCallback(
    lastTime: Ref.LongRef,
    maxIndex: Int,
    playbackSpeed: MutableFloatState,
    scrubberProgress: MutableFloatState,
): (Long) -> Unit = {
    val now = System.nanoTime()
    val elapsedSec = (now - lastTime.element) / 1_000_000_000f
    lastTime.element = now

    val speedFactor = (maxIndex / 25f).coerceAtLeast(0.5f)
    val increment = elapsedSec * speedFactor * playbackSpeed.floatValue

    val newProgress = scrubberProgress.floatValue + increment
    scrubberProgress.floatValue = if (newProgress >= maxIndex.toFloat()) {
        // Reaching maxIndex restarts at zero instead of clamping, so playback loops and overshoot
        // is dropped.
        0f
    } else {
        // At speed 1, maxIndex 100 advances 4 indices per second; maxIndex 10 rises to 0.5.
        newProgress
    }
}
