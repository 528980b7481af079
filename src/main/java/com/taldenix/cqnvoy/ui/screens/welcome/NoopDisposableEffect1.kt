package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for effects that need no cleanup; dispose does nothing.
 */
class NoopDisposableEffect1 : DisposableEffectResult {
    override fun dispose() = Unit
}
