package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$InputStepsKt` {
  /**
   * A fixed "@" in white at 50% opacity.
   */
  internal val `lambda$810614295`: @Composable () -> Unit = {
    Text(text = "@", color = Color.White.copy(alpha = 0.5f))
  }
}
