package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.runtime.DisposableEffectResult

/**
 * Second no-cleanup effect result; dispose does nothing when the effect leaves.
 */
class NoopDisposableEffect2 : DisposableEffectResult {
    override fun dispose() = Unit
}
