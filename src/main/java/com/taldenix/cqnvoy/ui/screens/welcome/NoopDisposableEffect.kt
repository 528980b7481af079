/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
