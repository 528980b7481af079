package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taldenix.cqnvoy.ui.theme.NowGray500
import com.taldenix.cqnvoy.ui.theme.NowGray700

import compose.icons.TablerIcons
import compose.icons.tablericons.Search

internal object `ComposableSingletons$CountryPickerFieldKt` {
  internal val `lambda$-1204013628`: @Composable () -> Unit = {
    Text(
      text = "Phone number",
      color = Color.White.copy(alpha = 0.25f)
    )
  }

  /**
   * A 36×4 dp bar whose 2 dp corner radius is half its height, so both ends are fully rounded. The
   * vertical padding spaces it from the content around it.
   */
  internal val `lambda$-982683668`: @Composable () -> Unit = {
    Box(
      modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)
        .size(width = 36.dp, height = 4.dp)
        .clip(shape = RoundedCornerShape(2.dp))
        .background(color = NowGray700)
    )
  }

  internal val `lambda$-213362147`: @Composable () -> Unit = {
    Text(text = "Search country or code…", color = NowGray500)
  }

  /**
   * With a null contentDescription the icon is treated as decorative, so screen readers skip it.
   */
  internal val `lambda$-367135202`: @Composable () -> Unit = {
    Icon(
      imageVector = TablerIcons.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = NowGray500
    )
  }
}
