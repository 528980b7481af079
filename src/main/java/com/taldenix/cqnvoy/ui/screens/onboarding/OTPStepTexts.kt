/*
 * Holds shared Compose content for the OTP step, typed as a RowScope lambda so it fits any row
 * slot, such as a Material Button's content.
 */
package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

internal object OTPStepTexts {
  /**
   * Renders a fixed prompt in white at 60% alpha, centered and in the theme's bodyMedium style.
   */
  internal val resendCodePrompt: @Composable RowScope.() -> Unit = {
    Text(
      text = "Didn't receive? Resend code",
      style = MaterialTheme.typography.bodyMedium,
      color = Color.White.copy(alpha = 0.6f),
      textAlign = TextAlign.Center
    )
  }
}
