/*
 * Cleanup result for disposable effects that have nothing to release.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.runtime.DisposableEffectResult

internal class MapTabNoopDispose :
    DisposableEffectResult {
    override fun dispose() {}
}
